package com.zalrevio.plugin.downloader;

/**
 * 通用数据库下载Rule, as in the azure package.
 */
public class CommonDataRule extends com.zalrevio.plugin.azure.CommonDataRule {
}
