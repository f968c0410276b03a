package ru.valvaria.licensemanagement;

/**
 * Holds an array of 16-bit values that native calls fill in. It stays null until allocate or
 * setValue is called.
 */
public class CK_WORD_PTR
{

    private short[] value = null;

    //!
    //! \brief Выделить память
    //!
    //! \param length количество коротких слов для выделения
    //!
    public void allocate(int length)
    {
        this.value = new short[length];
    }

    //!
    //! \brief Задать содержимое
    //!
    //! \param value короткие слова для хранения
    //!
    public void setValue(short[] value)
    {
        this.value = value;
    }

    //!
    //! \brief Получить содержимое
    //!
    //! \return ссылка на содержимое массива значений
    public short[] getValue()
    {
        return this.value;
    }

    //!
    //! \brief Получить длину содержимого
    //!
    //! \return длина содержимого или 0 если содержимого нет
    public int getLength()
    {
        return this.value == null ? 0 : this.value.length;
    }

    @Override
    public String toString()
    {
        if (value == null) {
            return new String();
        }
        // Each value takes seven characters: {1, 0x1234} gives "0x0001;0x1234". %04x prints a
        // negative short as unsigned, so (short)0x8001 gives "0x8001".
        StringBuilder sb = new StringBuilder("0x0000;".length() * value.length);
        for (short v : value) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(String.format("0x%04x", v));
        }
        return sb.toString();
    }

}
