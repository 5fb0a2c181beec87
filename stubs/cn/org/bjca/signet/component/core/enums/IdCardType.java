// Stand-in for the BJCA signet SDK's identity document kinds (SF = resident ID card).
package cn.org.bjca.signet.component.core.enums;

public enum IdCardType { SF }
