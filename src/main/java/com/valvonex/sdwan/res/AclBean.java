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

    /**
     * Parses a '#'-separated rule: address, mask, comma-separated ports, protocol, address type,
     * then an optional IP list. Fewer than five fields throws ArrayIndexOutOfBoundsException.
     */
    public AclBean(String lemType) {
        String[] mList = lemType.split("#");
        address = mList[0];
        mask = mList[1];
        port = mList[2].split(",");
        protocal = mList[3];
        addrType = mList[4];
        // The sixth field is read only when the type is "2" and exactly six fields exist;
        // otherwise ipList stays null.
        if (addrType.equals("2") && mList.length == 6) {
            ipList = mList[5].split(",");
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
