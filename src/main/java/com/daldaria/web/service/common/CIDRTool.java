/*
 * Parses a CIDR string (an address, a slash and a prefix length) and derives the first (network)
 * and last (broadcast) address of the block. The constructor resolves the address and calls
 * computeRange once, so the getters and canBeInRange read fields fixed at construction. Ranges are
 * computed as unsigned BigIntegers over 4 bytes for IPv4 or 16 bytes otherwise.
 * reqNetMaskLocalIPv4 builds a dotted IPv4 mask from the prefix length alone.
 */
package com.daldaria.web.service.common;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CIDRTool {

    private final String cidr;

    private InetAddress address;
    private InetAddress networkAddress;
    private InetAddress broadcastAddress;
    
    private final int prefixLength;

    public CIDRTool(String cidr) throws UnknownHostException {
        this.cidr = cidr;

        // Only the first slash splits the string; without a slash it is rejected, and a
        // non-numeric prefix makes parseInt throw NumberFormatException.
        if(this.cidr.contains("/")) {
            int index = this.cidr.indexOf("/");
            String addressPart = this.cidr.substring(0, index);
            String networkPart = this.cidr.substring(index + 1);

            // getByName accepts a literal address or a host name, which it may resolve by a
            // lookup.
            address = InetAddress.getByName(addressPart);
            prefixLength = Integer.parseInt(networkPart);

            computeRange();
        }
        else {
            throw new IllegalArgumentException("invalid CIDR format");
        }
    }

    private void computeRange() throws UnknownHostException {

        ByteBuffer maskBuffer;
        int targetSize;
        if (address.getAddress().length == 4) {
            maskBuffer = ByteBuffer.allocate(4).putInt(-1);

            targetSize = 4;
        } else {
            maskBuffer = ByteBuffer.allocate(16).putLong(-1L).putLong(-1L);

            targetSize = 16;
        }

        // Inverting the positive all-ones value gives a negative number, so shiftRight copies in
        // one-bits; for prefix 24 over IPv4 the low 32 bits become 0xFFFFFF00.
        BigInteger mask = (new BigInteger(1, maskBuffer.array())).not().shiftRight(prefixLength);

        ByteBuffer buffer = ByteBuffer.wrap(address.getAddress());
        BigInteger ipVal = new BigInteger(1, buffer.array());

        BigInteger startIp = (ipVal.and(mask));
        BigInteger endIp = startIp.add(mask.not());
        // toByteArray can add a leading sign byte or drop leading zero bytes, so both values are
        // brought to exactly 4 or 16 bytes for getByAddress.
        byte[] startIpArr = toFixedLength(startIp.toByteArray(), targetSize);
        byte[] endIpArr = toFixedLength(endIp.toByteArray(), targetSize);

        this.networkAddress = InetAddress.getByAddress(startIpArr);
        this.broadcastAddress = InetAddress.getByAddress(endIpArr);
    }

    // keeps the last targetSize bytes, left-padded with zeros
    private byte[] toFixedLength(byte[] array, int targetSize) {

        List<Byte> newArr = new ArrayList<Byte>();

        for (int counter = 0; counter < targetSize && (array.length - 1 - counter >= 0); counter++) {
            newArr.add(0, Byte.valueOf(array[array.length - 1 - counter]));
        }

        int size = newArr.size();
        for (int i = 0; i < (targetSize - size); i++){
            newArr.add(0, Byte.valueOf((byte)0));
        }

        byte[] ret = new byte[newArr.size()];

        for (int i = 0; i < newArr.size(); i++) {
            ret[i] = newArr.get(i).byteValue();
        }

        return ret;
    }
    
    public String reqAddressNetwork() {
    	return this.networkAddress.getHostAddress();
    }
    
    public String reqAddressBroadcast() {
    	return this.broadcastAddress.getHostAddress();
    }

    public boolean canBeInRange(String ipAddress) throws UnknownHostException {

        InetAddress address = InetAddress.getByName(ipAddress);
        BigInteger start = new BigInteger(1, this.networkAddress.getAddress());
        BigInteger end = new BigInteger(1, this.broadcastAddress.getAddress());
        BigInteger target = new BigInteger(1, address.getAddress());

        int st = start.compareTo(target);
        int te = target.compareTo(end);

        // Both bounds are inclusive, and all three values are compared as unsigned numbers.
        return (st == -1 || st == 0) && (te == -1 || te == 0);
    }
    
    public InetAddress reqNetMaskLocalIPv4() {
    	try {
	        int shiftby = (1 << 31);
	        // Each arithmetic shift copies the sign bit, so prefixLength-1 shifts leave
	        // prefixLength leading ones; for example, 24 gives 255.255.255.0.
	        for (int i = prefixLength - 1; i > 0; i--) {
	            shiftby = (shiftby >> 1);
	        }
	
	        String maskString = Integer.toString((shiftby >> 24) & 255) + "."
	                + Integer.toString((shiftby >> 16) & 255) + "."
	                + Integer.toString((shiftby >> 8) & 255) + "."
	                + Integer.toString(shiftby & 255);
	        
	        return InetAddress.getByName(maskString);
    	}
    	catch (Exception ex) {
    		// On any exception the stack trace is printed and the method returns null.
    		ex.printStackTrace();
    	}
    	
    	return null;
    }
}
