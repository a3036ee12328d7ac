package com.playhaven.src.common;

/** Stand-in for a PlayHaven API request (the service is not rebuilt). */
public class PHAPIRequest {
}
