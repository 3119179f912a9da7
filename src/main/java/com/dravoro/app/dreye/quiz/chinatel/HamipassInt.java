/*
 * Declares an empty interface with no methods, so it adds no behaviour.
 */
package com.dravoro.app.dreye.quiz.chinatel;

public interface HamipassInt {
}
