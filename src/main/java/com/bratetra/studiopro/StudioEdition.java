/*
 * Non-instantiable holder for one string constant.
 */
package com.bratetra.studiopro;

final class StudioEdition {
    static final String CHANNEL = "site";

    private StudioEdition() {
    }
}
