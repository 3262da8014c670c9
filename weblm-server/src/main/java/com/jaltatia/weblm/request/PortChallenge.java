/*
 * Picks random port numbers and checks a port against a quadratic checksum that isValid recomputes
 * from the port alone.
 */
package com.jaltatia.weblm.request;

import java.util.Date;
import java.util.Random;

public class PortChallenge 
{

    private static final int  FACTOR_A  = 3;
    private static final int  FACTOR_B  = 13;
    private static final int  OFFSET    = 117;
    private static final int  MODULUS   = 16369;

    
    private static final Random random  = new Random(new Date().getTime());
    
    
    public static int randomPort() { return (random.nextInt() % MODULUS) + 5000; }

    public static boolean isValid(
        int port, int checksum) 
    {
        return checksum == checksum(port);
    }

    public static int checksum(int port) 
    {
        // Computes port*(3*port+13)+117 in int arithmetic; for port 5000 that is 5000*15013+117 =
        // 75065117.
        return port * ((FACTOR_A * port) + FACTOR_B) + OFFSET;
    }

}
