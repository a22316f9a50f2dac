// Stand-in for the remote-service client library: the typed fields of a request or reply.
package bea.jolt;

public interface Message
{
    void addShort( String name, short value);
    void addInt( String name, int value);
    void addByte( String name, byte value);
    void addFloat( String name, float value);
    void addDouble( String name, double value);
    void addString( String name, String value);
    void addBytes( String name, byte[] value, int len);

    short getShortItemDef( String name, int index, short fault);
    int getIntItemDef( String name, int index, int fault);
    byte getByteItemDef( String name, int index, byte fault);
    float getFloatItemDef( String name, int index, float fault);
    double getDoubleItemDef( String name, int index, double fault);
    String getStringItemDef( String name, int index, String fault);
    byte[] getBytesItemDef( String name, int index, byte[] fault);
}
