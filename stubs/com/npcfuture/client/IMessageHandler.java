package com.npcfuture.client;

/** Stand-in for the NPC SDK client's handler: it gets each received message whose type is one of getType(). */
public interface IMessageHandler {
    boolean process(Message message);

    int[] getType();
}
