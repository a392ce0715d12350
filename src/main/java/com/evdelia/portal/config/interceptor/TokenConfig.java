/*
 * Registers an empty Spring component with no fields or methods.
 */
package com.evdelia.portal.config.interceptor;

import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("ALL")
public class TokenConfig {

}
