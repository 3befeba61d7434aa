/* Stands in for the Alrania SDK, which can't be had: how a run ended. */
package org.alrania.plugin.sdk.pipeline;

public enum PluginResult {
	SUCCESS
}
