package com.xk72.amf;

/**
 * Holder of the AMF (Flash remoting) constants shared by the classes that implement it.
 */
public interface AmfConstants
{
}
