/*
 * Parses one '#'-separated rule string into address, mask, port list, protocol, address type and
 * an optional IP list, which the getters return and toString prints.
 */
package com.valvonex.sdwan.res;

import java.io.Serializable;
import java.util.Arrays;

public class AclBean implements Serializable {
    private String address;
    private String mask;
    private String[] port;
    private String protocal;
    private String addrType;
    private String[] ipList;

    public AclBean(String rule) {
        String[] fields = rule.split("#");
        address = fields[0];
        mask = fields[1];
        port = fields[2].split(",");
        protocal = fields[3];
        addrType = fields[4];
        // ipList is set only for type "2" with a sixth field, and otherwise stays null;
        // String.split drops trailing empty fields, so "a#b#c#d#2#" yields five fields and no
        // list.
        if (addrType.equals("2") && fields.length == 6) {
            ipList = fields[5].split(",");
        }
    }

    public String getAddrType() {
        return addrType;
    }

    public String getAddress() {
        return address;
    }

    public String[] getIpList() {
        return ipList;
    }

    public String getMask() {
        return mask;
    }

    public String[] getPort() {
        return port;
    }

    public String getProtocal() {
        return protocal;
    }

    @Override
    public String toString() {
        return "AclBean{" +
                "address='" + address + '\'' +
                ", mask='" + mask + '\'' +
                ", port=" + Arrays.toString(port) +
                ", protocal='" + protocal + '\'' +
                ", addrType='" + addrType + '\'' +
                ", ipList=" + Arrays.toString(ipList) +
                '}';
    }
}
