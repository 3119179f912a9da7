// Stand-in for the VoiceText licence module (kr.co.voiceware.vtlicensemodule.VtLicenseSetting):
// VTPelviVan only declares a field of this type.
package kr.co.voiceware.vtlicensemodule;

public class VtLicenseSetting {
}
