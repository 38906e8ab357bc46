/*
 * SimpleKey that also carries a name, a time value and a result callback, each set through chained
 * setters that return this.
 */
package im.xinda.youdu.datastructure.cache;

import im.xinda.youdu.utils.ResultCallback;

public class NamedKey extends SimpleKey{
    private String name ;
    private long time ;
    private ResultCallback<Boolean> result ;
    /**
     * The base timestamp comes from the current clock, while time stays 0 until setTime is called.
     * Since matches is not overridden, this key never matches another.
     */
    public NamedKey(String key) {
        super(key);
    }

    public String getName() {
        return name ;
    }

    public NamedKey setName(String name) {
        this.name = name ;
        return this ;
    }

    public long getTime() {
        return time ;
    }

    public NamedKey setTime(long time) {
        this.time = time ;
        return this ;
    }

    public NamedKey setResult(ResultCallback<Boolean> result) {
        this.result = result ;
        return this ;
    }
    public ResultCallback<Boolean> getResult(){
        return result ;
    }
}
