/**
 * Every method here has an empty body and isReady always returns false, so instances do nothing.
 */
public class Component {

    public Component(String name) { }
    
    public void reset() { }
    
    public void start(){ }
    
    public static void setEnabled(boolean b){ }

    public static boolean isReady() { return false; }
    
    public void stop(){ }

    public void update(){ }
}
