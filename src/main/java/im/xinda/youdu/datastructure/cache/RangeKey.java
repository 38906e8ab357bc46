/*
 * Key for a named version range, where an end of -1 marks an open range. Its identity string is a
 * fresh random UUID, but getKeyText returns the name. matches decides whether another range with
 * the same name lies inside this one, and version plays no part in that check.
 */
package im.xinda.youdu.datastructure.cache;

import java.util.UUID;

public class RangeKey extends SimpleKey {
    private String name ;
    private long startVersion ;
        /**
         * -1 means the range has no end. An open range is compared only with other open ranges,
         * and a closed range only with closed ones.
         */
        private long endVersion=-1 ;
    private long version ;

    public RangeKey(){
        super(UUID.randomUUID().toString());
    }

    public long getVersion() {
        return version ;
    }

    public RangeKey setVersion(long version) {
        this.version = version ;
        return this ;
    }

    public String getName() {
        return name ;
    }

    public RangeKey setName(String name) {
        this.name = name ;
        return this ;
    }

    public long getEndVersion() {
        return endVersion ;
    }

    public RangeKey setEndVersion(long endVersion) {
        this.endVersion = endVersion ;
        return this ;
    }

    public long getStartVersion() {
        return startVersion ;
    }

    public RangeKey setStartVersion(long startVersion) {
        this.startVersion = startVersion ;
        return this ;
    }

    @Override
    public String getKeyText() {
        return name ;
    }
    @Override
    public boolean matches(SimpleKey other) {
        if (other instanceof RangeKey) {
            RangeKey range = (RangeKey) other ;
            if (range.getName().equals(name)) {
                if(endVersion==-1 && range.getEndVersion()==-1){
                    if(range.getStartVersion() >= startVersion ){
                        return true ;
                    }
                }
                else if(endVersion!=-1 && range.getEndVersion()!=-1){
                    if(range.getStartVersion()>=startVersion && range.getEndVersion()<=endVersion){
                        return true ;
                    }
                }
            }
        }
        return false ;
    }
    public String toString(){
        // Prints the end before the start; for example, an open range named A starting at 5 prints
        // as A[-1,5].
        return name+"["+endVersion+","+startVersion+"]";
    }
}
