/*
 * Stored by constant name in Settings and Message rows, and read back with valueOf.
 */
package performancetool.proxies;

/**
 * The enumeration PerformanceTool.Level: the same names as the runtime's log levels.
 */
public enum Level {
	TRACE, DEBUG, INFO, WARNING, ERROR
}
