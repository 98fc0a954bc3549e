/*
 * Lists the MP commands, each with its symbolic name, a one-byte opcode and the allowed lengths of
 * its request and response parameters. Two static lookups find a command by opcode or by name.
 * Both search values() in declaration order and throw a checked Exception when nothing matches.
 */
package at.cisc.gatewaycommunicationlibrary.evvarix.extension;

public enum EvvarixMPCommand {
    /**
     * Each entry has equal minimum and maximum lengths, so its parameters have an exact size; e.g.
     * MP_Get_Infofield sends exactly 1 byte and expects exactly 5.
     */
    MP_Set_SR_SRS_Range ("MP_Set_SR_SRS_Range", (byte)0x03,4, 4, 0, 0),
    MP_Get_SR_SRS_Range ("MP_Get_SR_SRS_Range", (byte)0x06,0, 0, 4, 4),
    MP_Set_Infofield("MP_Set_Infofield", (byte)0x34, 6, 6, 0, 0),
    MP_Get_Infofield("MP_Get_Infofield", (byte)0x35, 1, 1, 5, 5);

    private final String symbolicName;
    private final byte code;

    private final int maxRequestParameterBytes;
    private final int minRequestParameterBytes;
    private final int maxResponseParameterBytes;
    private final int minResponseParameterBytes;

    /**
     * Arguments arrive as min request, max request, min response, max response, which differs from
     * the order the fields are declared in.
     */
    private EvvarixMPCommand(
            final String symbolicName,
            final byte code,
            final int minRequestParameterBytes,
            final int maxRequestParameterBytes,
            final int minResponseParameterBytes,
            final int maxResponseParameterBytes
                           ){
        this.symbolicName = symbolicName;
        this.code = code;
        this.minRequestParameterBytes = minRequestParameterBytes;
        this.maxRequestParameterBytes = maxRequestParameterBytes;
        this.minResponseParameterBytes = minResponseParameterBytes;
        this.maxResponseParameterBytes = maxResponseParameterBytes;

    }

    public final String getSymbolicName() {
        return this.symbolicName;
    }

    public final byte getCode() {
        return this.code;
    }

    public final int getMinimumNumberOfRequestParameterBytes(){
        return this.minRequestParameterBytes;
    }

    public final int getMaximumNumberOfRequestParameterBytes(){
        return this.maxRequestParameterBytes;
    }

    public final int getMinimumNumberOfResponseParameterBytes(){
        return this.minResponseParameterBytes;
    }

    public final int getMaximumNumberOfResponseParameterBytes(){
        return this.maxResponseParameterBytes;
    }

    /**
     * Opcodes are compared as signed bytes, and the four codes are distinct, so at most one entry
     * matches; an unknown opcode such as (byte)0x80 is reported in the message as -128.
     */
    public static final EvvarixMPCommand getByOpcode(byte opcode) throws Exception {
        EvvarixMPCommand command = null;
        EvvarixMPCommand [] commands = values();
        int length = commands.length;

        for(int i = 0; i < length; ++i) {
            EvvarixMPCommand current = commands[i];
            if (current.getCode() == opcode) {
                command = current;
                break;
            }
        }

        if (command == null) {
            throw new Exception("No command with opcode '" + opcode + "' known to this implementation");
        } else {
            return command;
        }
    }

    /**
     * Matching uses case-sensitive equals on the symbolic name, and each name equals its
     * constant's name; a null or differently cased symbol matches nothing and throws.
     */
    public static final EvvarixMPCommand getBySymbol(String symbol) throws Exception{
        EvvarixMPCommand command = null;
        EvvarixMPCommand [] commands = values();
        int length = commands.length;

        for(int i = 0; i < length; ++i) {
            EvvarixMPCommand current = commands[i];
            if (current.getSymbolicName().equals(symbol)) {
                command = current;
                break;
            }
        }

        if (command == null) {
            throw new Exception("No command with the symbol '" + symbol + "' known to this implementation.");
        } else {
            return command;
        }
    }
}
