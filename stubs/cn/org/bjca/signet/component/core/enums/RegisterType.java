// Stand-in for the BJCA signet SDK's registration kinds (COORDINATE = with the QR code the CA issued).
package cn.org.bjca.signet.component.core.enums;

public enum RegisterType { COORDINATE }
