package game;

// Tickable – common interface for all game entities
interface Tickable {
    // update game logic (physics, AI, timers)
    public void update();
    // draw entity to the render buffer 
    public void render();

    // handle horizontal input request from player
    public void onMove(int direction);
    // handle tap input from player
    public void onTap();
    // attack or activate requested by player
    public void onAction();
    // apply death response
    public void die();
    // apply damage;
    public void onHit(Tickable source, int amount);

    //entity-entity collisions
    boolean overlaps(int minX, int minY, int maxX, int maxY);
    
    //position & size 
    int getY();
    int getX();
    int getWidth();
    int getMinX();
    int getMaxY();
    void setX(int x);
    void setY(int y);

    //collision plane
    public int getPlane();
    //state
    public int getState();

    /**
     * Called on the damage source when a target's hp reaches zero, with the target's killScore as
     * value.
     */
    public void addScore(int value);
}
