package io.cylano.outbox;

/**
 * IOWrapper posts onInput and onDrop to the main thread; onConnect is called directly.
 */
interface IOListener {

    void onConnect();

    void onInput(String s);

    void onDrop();
}
