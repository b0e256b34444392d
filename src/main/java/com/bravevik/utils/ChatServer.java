package com.bravevik.utils;

/**
 * The chat server's address, for the socket and the HTTP requests alike. The system property
 * "chat.server" points it elsewhere (a test run points it at the stand-in in stubs/).
 */
public class ChatServer {
    public static final String URL = System.getProperty("chat.server", "https://chat-server.example/");
}
