/*
 * Plain mutable record of seven values set by the constructor, plus a progress counter.
 */
package com.game;

public final class Task {

    public int type;
    public int actorId;
    public int direction;
    public int distance;
    public int cameraFollow;
    public int speed;
    public int faceDir;
    /**
     * The constructor leaves this unset, so it starts at zero.
     */
    public int progress;

    public Task(int type, int actorId, int direction, int distance, int cameraFollow, int speed, int faceDir) {
        this.type = type;
        this.actorId = actorId;
        this.direction = direction;
        this.distance = distance;
        this.cameraFollow = cameraFollow;
        this.speed = speed;
        this.faceDir = faceDir;
    }
}
