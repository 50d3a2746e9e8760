/*
 * Builds a node status request and decodes the question section of status packets. The public
 * constructor creates a single wildcard question of type NBSTAT and class IN with the query
 * opcode. writeBody then emits each question after the header as encoded name, type and class. The
 * header's result code maps to the ResultCode enum.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NetbiosContext;
import com.solmezo.nbns.NetbiosName;
import com.solmezo.nbns.NetbiosNameType;

import java.io.IOException;

public class NetbiosStatusPacket extends NetbiosPacket {
    // The wildcard name "*" padded with NULs (RFC 1002): nodes answer a status request for it.
    public static final String NODE_STATUS_ANY_NAME = "*\0\0\0\0\0\0\0\0\0\0\0\0\0\0";

    public enum  ResultCode {
        Ok(0),
        FormatError(1),
        ServerError(2),
        NotFoundError(3),
        RefusedError(5),
        UnknownError(-1)
        ;
        private ResultCode(int value)
        {
            this.value = value;
        }
        private int value;

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in order; a code with no match, such as 4, maps to UnknownError.
         */
        public static ResultCode fromInt(int value)
        {
            for (ResultCode t: ResultCode.values())
            {
                if (t.getValue() == value) return t;
            }
            return UnknownError;
        }
    }

    private Question[] questions;

    /**
     * The question count set here must agree with the questions array, because writeBody loops
     * over the count and indexes the array.
     */
    public NetbiosStatusPacket(NetbiosContext context) {
        super(context);
        NetbiosPacket.Header header = getHeader();
        header.setQuestionCount(1);
        this.questions = new Question[1];
        this.questions[0] = new Question(new NetbiosName(NODE_STATUS_ANY_NAME,NetbiosNameType.Workstation),NBSTAT,IN);

        header.setOpCode(QUERY_OPCODE);

    }

    /**
     * Any nonzero four-bit result code counts as an error.
     */
    public boolean isError() {
        return getHeader().getResultCode() != 0;
    }

    public ResultCode getError() {
        return ResultCode.fromInt(getHeader().getResultCode());
    }

    /**
     * Used by subclasses when parsing: the questions are read right after the header, before any
     * answers.
     */
    protected NetbiosStatusPacket(NetbiosContext context, Header header, BufferReader buffer)
        throws IOException
    {
        super(context,header);
        readBody(buffer);
    }

    public class Question {
        private NetbiosName name;
        private int questionType;
        private int addressType;

        public Question(NetbiosName name, int questionType, int addressType) {
            this.name = name;
            this.questionType = questionType;
            this.addressType = addressType;
        }

        public NetbiosName getName() {
            return name;
        }

        public int getQuestionType() {
            return questionType;
        }

        public int getAddressType() {
            return addressType;
        }
    }
    public Question[] getQuestions() { return questions; }
    private void readBody(BufferReader buffer)
            throws IOException
    {
       // Reads as many questions as the header counts; a count of zero gives an empty array.
       this.questions = new Question[getHeader().getQuestionCount()];
       for (int i = 0; i < getHeader().getQuestionCount(); ++i) {
           NetbiosName name = NetbiosName.read(getContext(), buffer);
           int questionType = buffer.readUInt2();
           int addressType = buffer.readInt2();
            this.questions[i] = new Question(name,  questionType, addressType);
        }
    }
    @Override
    protected void writeBody(BufferWriter writer)
    {
        writer.getOffset();
        // Writes the questions in array order, each as name, two-byte type and two-byte class,
        // which is the order readBody reads them.
        for (int i = 0; i < getHeader().getQuestionCount(); ++i)
        {
            Question question = this.questions[i];
            question.name.write(getContext(),writer);
            writer.writeInt2(question.questionType);
            writer.writeInt2(question.addressType);
        }
    }
}
