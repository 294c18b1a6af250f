package app.queue;

public class BytePair {
    public byte first;
    public byte second;

    public int getUnsignedFirst(){
        return first & 0xff;
    }
}
