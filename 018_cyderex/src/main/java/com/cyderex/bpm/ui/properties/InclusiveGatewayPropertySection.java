/*
 * Reuses the choice gateway property section unchanged for inclusive gateways.
 */
package com.cyderex.bpm.ui.properties;

public class InclusiveGatewayPropertySection extends ChoiceGatewayPropertySection {
}
