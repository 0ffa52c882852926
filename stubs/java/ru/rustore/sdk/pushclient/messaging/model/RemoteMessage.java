// Stand-in for the RuStore push SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.pushclient.messaging.model;

/** Входящее push-сообщение. */
public class RemoteMessage {
}
