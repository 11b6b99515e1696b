package com.xk72.charles.config;

import lombok.Data;

@Data
public class ThrottlingConfiguration implements Configuration
{
}
