package com.xk72.charles.config;

import lombok.Data;

/**
 * Upstream proxies for http and https.
 */
@Data
public class ExternalProxyConfiguration implements Configuration
{
}
