package com.nortaren.lars_demo_content_update.components;

/**
 * Holder for the current identification result; IdentificationHelper only creates it.
 */
public class CurrentResult {
}
