/*
 * Name query packet, built for sending with one question or parsed from a received packet. The
 * header's question count drives both readBody and writeBody, so questions must hold at least that
 * many entries. The header's result code is exposed as a plain flag by isError and as a ResultCode
 * by getError.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;

import java.io.IOException;

public class NetbiosNameQueryPacket extends NetbiosPacket {
    public enum ResultCode
    {
        Ok(0),
        FormatError(1),
        ServerError(2),
        NotFoundError(3),
        RefusedError(5),
        UnknownError(-1);

        private int value;

        ResultCode(int v)
        {
            this.value = v;
        }
        public int getValue()
        {
            return this.value;
        }

        /**
         * Codes not listed map to UnknownError: 3 gives NotFoundError, 4 gives UnknownError.
         */
        public static ResultCode fromInt(int value)
        {
            for (ResultCode code: values())
            {
                if (code.getValue() == value) return code;
            }
            return ResultCode.UnknownError;
        }

    }

    /**
     * True for any nonzero code, including codes that getError reports as UnknownError.
     */
    public boolean isError()
    {
        return getHeader().getResultCode() != 0;
    }
    public ResultCode getError()
    {
        return ResultCode.fromInt(getHeader().getResultCode());
    }
    public class Question {
        private NetbiosName name;

        private int questionType;
        private int addressType;
        public Question(NetbiosName name, int questionType, int addressType)
        {
            this.name = name;
            this.questionType = questionType;
            this.addressType = addressType;
        }
        public NetbiosName getName()
        {
            return this.name;
        }
        public int getQuestionType()
        {
            return this.questionType;
        }
        public int getAddressType()
        {
            return this.addressType;
        }
    }
    private Question[] questions;

    /**
     * Sets one question for the name with type NB and class IN, and sets the query opcode; the
     * count of 1 matches the array that writeBody walks.
     */
    public NetbiosNameQueryPacket(
            NetbiosContext context,
            NetbiosName name,
            boolean isGroup
    )
    {
        super(context);
        Header header = getHeader();
        header.setQuestionCount(1);
        this.questions = new Question[1];
        this.questions[0] = new Question(name, NB,IN);
        header.setOpCode(QUERY_OPCODE);
    }

    protected NetbiosNameQueryPacket(NetbiosContext context, Header header, BufferReader reader) throws IOException {
        super(context, header);
        readBody(reader);
    }

    public Question[] getQuestions() {
        return questions;
    }

    /**
     * Each question is a name, then a 16-bit type read unsigned and a 16-bit address type read
     * with readInt2.
     */
    private void readBody(BufferReader reader) throws IOException {
        this.questions = new Question[getHeader().getQuestionCount()];
        for (int i = 0; i < getHeader().getQuestionCount(); ++i) {
            NetbiosName name = NetbiosName.read(getContext(), reader);
            int questionType = reader.readUInt2();
            int addressType = reader.readInt2();
            this.questions[i] = new Question(name, questionType, addressType);
        }
    }

    /**
     * Writes the questions in array order, each as its name followed by its two 16-bit fields.
     */
    @Override
    protected void writeBody(BufferWriter writer) {
        int offset = writer.getOffset();
        for (int i = 0; i < getHeader().getQuestionCount(); ++i) {
            Question question = this.questions[i];
            question.name.write(getContext(), writer);
            writer.writeInt2(question.questionType);
            writer.writeInt2(question.addressType);
        }
    }
}
