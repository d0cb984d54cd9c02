/*
 * First-in, first-out queue of message entities on a Vector, where every method except contains
 * holds the vector's own lock, so the empty check and removal in dequeue happen as one step;
 * dequeue returns null when empty.
 */
package cube.core;

import cube.service.message.model.MessageEntity;

import java.util.Vector;

/**
 * 线程安全的消息队列。
 */
public class MessageQueue {

    private final Vector<MessageEntity> entities = new Vector<>();

    public MessageQueue() {
    }

    public void enqueue(MessageEntity message) {
        synchronized (this.entities) {
            this.entities.add(message);
        }
    }

    public MessageEntity dequeue() {
        synchronized (this.entities) {
            if (this.entities.isEmpty()) {
                return null;
            } else {
                return this.entities.remove(0);
            }
        }
    }

    /**
     * Not inside a synchronized block; it relies on Vector's own method lock.
     */
    public boolean contains(MessageEntity message) {
        return this.entities.contains(message);
    }

    public boolean isEmpty() {
        synchronized (this.entities) {
            return this.entities.isEmpty();
        }
    }

    public void clear() {
        synchronized (this.entities) {
            this.entities.clear();
        }
    }

}
