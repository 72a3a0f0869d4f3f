/*
 * Declares an empty final class with no fields or methods.
 */
package app.tornedex.mobile;

public final class AppUpdateManifest$$ExternalSyntheticBackport0 {
}
