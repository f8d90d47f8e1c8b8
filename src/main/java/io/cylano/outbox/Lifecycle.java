package io.cylano.outbox;

/**
 * Both start and stop are empty and have no effect.
 */
class Lifecycle {

    public static void start() {

    }

    public static void stop() {

    }
}
