/*
 * Base cache key holding an identity string and a creation timestamp in milliseconds. Subclasses
 * override getKeyText and matches, and the base matches never reports a match.
 */
package im.xinda.youdu.datastructure.cache;

public class SimpleKey {
    private long timestamp ;
    private String key ;
    public SimpleKey(String key){
        // Stamps the key with the current wall-clock time.
        this(key, System.currentTimeMillis()) ;
    }
    public SimpleKey(String key, long timestamp){
        this.key = key ;
        this.timestamp = timestamp ;
    }
    public String getKey() {
        return key ;
    }

    public long getTimestamp() {
        return timestamp ;
    }

    public String getKeyText(){
        return key ;
    }

    public boolean matches(SimpleKey other){
        return false ;
    }
}
