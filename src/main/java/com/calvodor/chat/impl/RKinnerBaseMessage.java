package com.calvodor.chat.impl;

/** The SDK's own base of every chat message; it adds nothing to what the messages share. */
public abstract class RKinnerBaseMessage {
}
