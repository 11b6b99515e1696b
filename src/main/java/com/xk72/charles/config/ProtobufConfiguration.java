package com.xk72.charles.config;

import lombok.Data;

/**
 * A section kept for import and export; no setting of it is read yet.
 */
@Data
public class ProtobufConfiguration implements Configuration
{
}
