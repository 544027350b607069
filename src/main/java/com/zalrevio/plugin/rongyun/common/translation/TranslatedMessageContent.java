package com.zalrevio.plugin.rongyun.common.translation;

/**
 * A message content in the form the page receives; each custom message has its own.
 */
public abstract class TranslatedMessageContent {
}
