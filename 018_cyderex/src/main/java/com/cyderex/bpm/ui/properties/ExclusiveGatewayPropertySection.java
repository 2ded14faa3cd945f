/*
 * Reuses the choice gateway section unchanged for exclusive gateways.
 */
package com.cyderex.bpm.ui.properties;

public class ExclusiveGatewayPropertySection extends ChoiceGatewayPropertySection {
}
