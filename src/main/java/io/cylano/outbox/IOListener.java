package io.cylano.outbox;

/**
 * IOWrapper posts onConnect, onInput and onDrop to the main thread.
 */
interface IOListener {

    void onConnect();

    void onInput(String s);

    void onDrop();
}
