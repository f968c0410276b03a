package ru.valvaria.licensemanagement;

import android.util.Log;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.weltedex.jacknji11.CK_BYTE_PTR;
import org.weltedex.jacknji11.jna.JNANative;

/**
 * Static wrappers that copy the token number into native memory, call the library and return its
 * LmError code unchanged. None of them throws on an error code.
 */
public class Lm
{

    //!
    //! \brief Размер ключа
    //!
    public static final int
    KeySize = 8;

    //!
    //! \brief Размер буфера для передачи дескриптора токена
    //!
    protected static final int MemSize = 2 * NativeLong.SIZE;

    //!
    //! \brief Проверка поддержки апплета менеджера лицензий
    //!
    //! \param token номер токена в слоте
    //!
    //! \return <b>true</b> или <b>false</b>
    //!
    public static boolean
    CheckLicensingAppletPresence(long token)
    {
        // Two native longs make 8 bytes when NativeLong.SIZE is 4 and 16 bytes when it is 8, so
        // the 8-byte setLong at offset 0 always fits.
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        boolean is_presence = LM.lmCheckLicensingAppletPresence(thdl);
        JNANative.freeBuffer(thdl);
        return is_presence;
    }

    //!
    //! \brief Получение списка вендоров
    //!
    //! \param token номер токена в слоте
    //! \param vendors_list список идентификаторов вендоров
    //!
    //! \return код возврата
    //!
    public static short
    GetVendorList(long token, CK_WORD_PTR vendors_list)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        PointerByReference vendors = new PointerByReference();
        NativeLongByReference count = new NativeLongByReference();
        short rv = LM.lmGetVendorList(thdl, vendors, count);
        if (rv == LmError.OK) {
            // vendors_list changes only on OK with a positive count and a non-null pointer.
            // Otherwise it keeps what it held before. The count is cut to int.
            int vendor_count = count.getValue().intValue();
            Pointer pvendor = vendors.getValue();
            if (vendor_count > 0 && pvendor != null) {
                // Copies vendor_count 16-bit values, so a count of 3 reads 6 bytes from the
                // returned pointer.
                short[] vendor = pvendor.getShortArray(0, vendor_count);
                for (short v : vendor) {
                    Log.d("JNA", String.format("vendor: %02x", v));
                }
                vendors_list.setValue(vendor);
            }
        }
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Получение списка продуктов данного вендора
    //!
    //! \param token номер токена в слоте
    //! \param id идентификатор вендора
    //! \param products_list список идентификаторов продуктов
    //!
    //! \return код возврата
    //!
    public static short
    GetProductList(long token, short id, CK_WORD_PTR products_list)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        PointerByReference products = new PointerByReference();
        NativeLongByReference count = new NativeLongByReference();
        short rv = LM.lmGetProductList(thdl, id, products, count);
        if (rv == LmError.OK) {
            int prod_count = count.getValue().intValue();
            Pointer pproduct = products.getValue();
            // As with vendors, products_list changes only on OK with a non-empty result.
            if (prod_count > 0 && pproduct != null) {
                short[] product = pproduct.getShortArray(0, prod_count);
                products_list.setValue(product);
            }
        }
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Чтение лицензии
    //!
    //! \param token номер токена в слоте
    //! \param vsc идентификатор вендора
    //! \param msc идентификатор продукта данного вендора
    //! \param license данные лицензии
    //!
    //! \return код возврата
    //!
    public static short
    ReadLicense(long token, short vsc, short msc, CK_BYTE_PTR license)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        PointerByReference data = new PointerByReference();
        NativeLongByReference length = new NativeLongByReference();
        short rv = LM.lmReadLicense(thdl, vsc, msc, data, length);
        if (rv == LmError.OK) {
            // On OK the license bytes are copied into a new Java array of the reported length. On
            // any other code, license is left unchanged.
            int license_length = length.getValue().intValue();
            license.setValue(data.getValue().getByteArray(0, license_length));
        }
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Запись лицензии
    //!
    //! \param token номер токена в слоте
    //! \param vsc идентификатор вендора
    //! \param msc идентификатор продукта данного вендора
    //! \param chal часть определяющая данные лицензии
    //! \param licence данные лицензии
    //!
    //! \return код возврата
    //!
    public static short
    CreateLicense(long token, short vsc, short msc, byte[] chal, byte[] licence)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        // licence must not be null, because its length is read before the call. The size passed is
        // its length in bytes.
        short rv = LM.lmCreateLicense(thdl, vsc, msc, chal, licence, 
                                                    new NativeLong(licence.length));
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Удаление лицензии
    //!
    //! \param token номер токена в слоте
    //! \param vsc идентификатор вендора
    //! \param msc идентификатор продукта данного вендора
    //! \param challenge расчетное значение определяющее данные лицензии
    //!
    //! \return код возврата
    //!
    public static short
    DeleteLicense(long token, short vsc, short msc, byte[] challenge)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        short rv = LM.lmDeleteLicense(thdl, vsc, msc, challenge);
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Запись ключа диверсификации
    //!
    //! \param token номер токена в слоте
    //! \param id идентификатор вендора
    //! \param key данные ключа
    //!
    //! \return код возврата
    //!
    public static short
    WriteKey(long token, short id, byte[] key)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        short rv = LM.lmWriteKey(thdl, id, key);
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Изменение ключа диверсификации
    //!
    //! \param token номер токена в слоте
    //! \param id идентификатор вендора
    //! \param idKey текущее значение ключа диверсификации
    //! \param newKey новое значение ключа диверсификации
    //!
    //! \return код возврата
    //!
    public static short
    ChangeKey(long token, short id, byte[] idKey, byte[] newKey)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        short rv = LM.lmChangeKey(thdl, id, idKey, newKey);
        JNANative.freeBuffer(thdl);
        return rv;
    }

    //!
    //! \brief Блокировка ключа диверсификации.
    //!
    //! \param token номер токена в слоте
    //!
    //! \return код возврата
    //!
    public static short
    Lock(long token)
    {
        Pointer thdl = new Memory(MemSize);
        thdl.setLong(0, token);
        short rv = LM.lmLock(thdl);
        JNANative.freeBuffer(thdl);
        return rv;
    }

    /**
     * Created when the class initialises, which loads the native library through the static block
     * of LicenseManagement.
     */
    private static LicenseManagement LM = new LicenseManagement();

    //! 
    //! \brief Создать словарь S2S
    //! 
    //! Функция применяется для преобразования символических констант функций библиотеки, 
    //! такие как значение кода возврата или причина ошибки, 
    //! в строку с поясняющим их значением
    //! 
    //! \param aClass - класс с описанием констант
    //! 
    //! \return словарь S2S
    //! 
    //! \exception RuntimeException 
    //! 
    public static Map<Short, String>
    createS2SMap(Class<?> aClass)
    {
        Map<Short, String> map = new HashMap<>();
        try {
            // Only public static final short fields are taken, so the S2S map and other fields of
            // the scanned class are skipped. If two constants share a value, the one read last
            // wins.
            for (Field field : aClass.getDeclaredFields()) {
                if (field.getType() == short.class
                    && Modifier.isPublic(field.getModifiers())
                    && Modifier.isStatic(field.getModifiers())
                    && Modifier.isFinal(field.getModifiers())) {
                    map.put(field.getShort(null), field.getName());
                }
            }
            return map;
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked. When this runs from a static
            // initialiser, that class then fails to load.
            throw new RuntimeException(e);
        }
    }
    //! 
    //! \brief Преобразовать значение в строку
    //! 
    //! \param map - словарь S2S
    //! \param name - наименование
    //! \param code код возврата или причина ошибки
    //! 
    //! \return строка значения
    //! 
    public static String
    s2s(Map<Short, String> map, String name, short code)
    {
        // A code with no name yields text instead of null. For example, name "LmError" and code
        // (short)0x8004 give "unknown LmError constant 0x8004".
        String value = map.get(code);
        return value != null 
                ? value 
                : String.format("unknown %s constant 0x%04x", name, code);
    }
}
