package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

/**
 * Importe de longitud fija: un caracter de signo (C o D) en ASCII y len - 1 digitos con ceros a
 * la izquierda en la representacion indicada.
 */
public class ISOAmountFieldPackager extends ISOFieldPackager {

    private final Interpreter _interpreter;

    public ISOAmountFieldPackager(int len, String description, Interpreter interpreter) {
        super(len, description);
        _interpreter = interpreter;
    }

    public byte[] pack(Object valor) throws SomeException {
        String s = (String) valor;
        byte[] b = new byte[1 + _interpreter.getPackedLength(getLength() - 1)];
        AsciiInterpreter.INSTANCE.interpret(s.substring(0, 1), b, 0);
        _interpreter.interpret(Util.zeropad(s.substring(1), getLength() - 1), b, 1);
        return b;
    }

    public int unpack(ISOMsg isoMsg, int iCampo, byte[] b, int offset) throws SomeException {
        isoMsg.set(iCampo, AsciiInterpreter.INSTANCE.uninterpret(b, offset, 1)
                + _interpreter.uninterpret(b, offset + 1, getLength() - 1));
        return 1 + _interpreter.getPackedLength(getLength() - 1);
    }
}
