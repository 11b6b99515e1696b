package com.xk72.charles.config;

/**
 * Marker for the sections of the configuration.
 */
public interface Configuration
{
}
