package com.cyderex.rtx;

/**
 * Marks a service that gives the user's credentials from outside (single sign-on).
 */
public interface RTXCredentialsService extends RTXService {
}
