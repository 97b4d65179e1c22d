/*
 * Stored by name; SamplingTest selects Client API rows with "Client_API".
 */
package performancetool.proxies;

/**
 * The enumeration PerformanceTool.PerformanceTypeEnum; microflow runs leave it empty.
 */
public enum PerformanceTypeEnum {
	Client_API
}
