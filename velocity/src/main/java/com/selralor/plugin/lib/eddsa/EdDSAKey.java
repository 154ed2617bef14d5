/*
 * Declares what an EdDSA key exposes: its algorithm name and parameter spec.
 */
package com.selralor.plugin.lib.eddsa;

import com.selralor.plugin.lib.eddsa.spec.EdDSAParameterSpec;

public interface EdDSAKey {
    String KEY_ALGORITHM = "EdDSA";
    public EdDSAParameterSpec getParams();
}
