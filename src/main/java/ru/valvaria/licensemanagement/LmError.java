package ru.valvaria.licensemanagement;

import java.util.Map;

/**
 * Return codes of the native license calls. The field names double as the text from S2S, so
 * renaming a field changes exception messages.
 */
public class LmError
{

    //!
    //! \brief Успех
    //!
    public static final short
    OK = 0x00;

    //!
    //! \brief Заблокировано
    //!
    public static final short
    Locked = 0x01;

    //!
    //! \brief Ключ производителя уже существует
    //!
    public static final short
    VendorKeyExists = 0x02;

    //!
    //! \brief Слоты ключей производителей переполнены
    //!
    public static final short
    VendorKeysSlotsFull = 0x03;

    //!
    //! \brief Лицензия не найдена
    //!
    public static final short
    LicenseNotFound = 0x04;

    //!
    //! \brief Лицензия уже существует
    //!
    public static final short
    LicenseExists = 0x05;

    //!
    //! \brief Неправильный ключ
    //!
    public static final short
    IncorrectKey = 0x06;

    //!
    //! \brief Слоты лицензий переполнены
    //!
    public static final short
    LicenseSlotsFull = 0x07;

    //!
    //! \brief Ключ производителя не установлен
    //!
    public static final short
    VendorKeyNotFound = 0x08;

    //!
    //! \brief Недостаточно памяти
    //!
    public static final short
    NoMemory = 0x09;

    //!
    //! \brief Ошибка смарт-карты
    //!
    public static final short
    SmartCardFailure = (short)0x8001;

    //!
    //! \brief Недопустимый размер данных
    //!
    public static final short
    InvalidDataSize = (short)0x8002;

    //!
    //! \brief апплет не установлен
    //!
    public static final short
    AppletNotFound = (short)0x8003;

    //!
    //! \brief Словарь имён констант по их значениям
    //!
    private static final Map<Short, String> S2S = Lm.createS2SMap(LmError.class);

    //!
    //! \brief Преобразовать константу число в строку значения
    //!
    //! \param code - значение
    //!
    //! \return строка значения
    //!
    public static final String
    S2S(short code) 
    {
        // Looks the code up in a map built once when the class loads, so 0x04 gives
        // "LicenseNotFound". Codes from 0x8001 up are negative as short but still match.
        return Lm.s2s(S2S, LmError.class.getSimpleName(), code);
    }

}
