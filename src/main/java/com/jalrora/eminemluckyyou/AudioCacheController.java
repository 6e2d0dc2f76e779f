package com.jalrora.eminemluckyyou;

/**
 * The audio cache as the screens see it. AudioCacheService implements it; no caller goes through
 * it for any call, so it declares no method.
 */
public interface AudioCacheController {
}
