/*
 * Holds one base64 string constant, built from concatenated literals and named as a public key;
 * the class has no other members and adds no behavior.
 */
package com.alradex.telltale;

public class SigningKey {
    public static final String base64EncodedPublicKeyDontHack = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0Zog0k/JaL1E7c0RO4PvC5vSjSE6" +
            "ePKtHWZNX/9sYUuwKcZY+dWICGUTvwc5KLYO3HNjDQWzGXq44I2v8ilwnrXrYnIJqjm7QvOJ" +
            "yvljswZ2Xy8nD7Mtr5wXLJTt2hAucjRgLvg4euqEFSQb2PjZObFxNdmjMuxReJeMJPuXgQ0O" +
            "usypO7OHKr3h9DYvc4FasR2yLq1i8bHuy/QzKpArHQM0AUdLMDIEQC7Y5Rlwg8LqXD8JpxK8" +
            "Fz5DQA102TVLiCXA/9DVXZ5CjJtmTDq82o//vg3+dBGx4AsBMmj14+lZrEB0E03X1kri/J9S" +
            "XMUFlP9fq+Yy7kUtqgu2566wnQIDAQAB";
}
