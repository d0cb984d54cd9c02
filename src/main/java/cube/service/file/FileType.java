/*
 * Maps numeric file-type codes to constants and back, leaving gaps between groups of codes.
 */
package cube.service.file;

/**
 * 文件类型。
 */
public enum FileType {

    FOLDER(1),

    PDF(2),
    WORD(3),
    EXCEL(4),
    PPT(5),

    IMAGE(11),
    OFFICE(12),
    VIDEO(13),
    AUDIO(14),
    APP(15),
    ZIP(16),
    WHITEBOARD(20),

    FILE(99),
    Other(100);


    private int type;

    FileType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Enum constants are shared singletons, so this changes the code for every use of the constant
     * and changes what parse matches.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Scans values() in order, for example parse(13) returns VIDEO, while parse(6) matches nothing
     * and returns Other.
     */
    public static FileType parse(int type) {
        FileType[] types = FileType.values();
        for (FileType fileType : types) {
            if (fileType.type == type) {
                return fileType;
            }
        }
        return Other;
    }
}
