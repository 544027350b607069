package com.zalrevio.plugin.downloader;

/**
 * The data server's error, as in the azure package.
 */
public class MResponseException extends com.zalrevio.plugin.azure.MResponseException {
}
