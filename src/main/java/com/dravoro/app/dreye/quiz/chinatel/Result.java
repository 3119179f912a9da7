package com.dravoro.app.dreye.quiz.chinatel;

public class Result {
	// <Result>
     public static final int Success = 0;   							// "0": 成功
     public static final int AuthCSError = 1;                   // "1": AuthCS error 
     public static final int IcpCSError = 2;                    // "2": IcpCS error 
     public static final int MsisdnError = 11;                    // "11":Msisdn is null
     public static final int SubNoError = 12;                 // "12": SubNo is null
     public static final int No4GError = 13;                      // "13":No 4G
     public static final int PassError = 14;                    // "14": hami pass error
     public static final int AppidError = 15;                     // "15":Appid error
     public static final int NoRentError = 16;        // "16": No Rent
     public static final int LdapError = 50; 	// "50": LDAP is dead
     public static final int LdapproError = 51;             // "51": LDAPRO is dead
     public static final int Error = 99;                 // "99": Other error
    
     // < Socket Result>
     public static final int socketerr = -1;
}
