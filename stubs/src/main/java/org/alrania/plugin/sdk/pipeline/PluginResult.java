package org.alrania.plugin.sdk.pipeline;

/** Stands in for the Alrania SDK, which can't be had: how a run ended. */
public enum PluginResult {
	SUCCESS
}
