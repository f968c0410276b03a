package ru.valvaria.licensemanagement;

public class LmException
             extends RuntimeException
{

    private static final long serialVersionUID = 1654158945872964777L;

    //!
    //! \brief Код ошибки
    //!
    private short lmError;

    //!
    //! \brief Исключение в виде числового кода и сообщения 
    //!  
    //! \param rv - код возврата
    //! 
    public LmException(short rv)
    {
        // The message holds the hex code and the constant name, for example "0x0004:
        // LicenseNotFound".
        super(String.format("0x%04x: %s", rv, LmError.S2S(rv)));
        this.lmError = rv;
    }

    //!
    //! \brief Исключение в виде числового кода, сообщения и информационной строки
    //! 
    //! \param mess - информационная строка
    //! \param rv - код возврата
    //! 
    public LmException(String mess, short rv)
    {
    	super(String.format("0x%04x: %s : %s", rv, LmError.S2S(rv), mess));
        this.lmError = rv;
    }

    //!
    //! \brief Получить код ошибки
    //!  
    //! \return код ошибки
    //! 
    public short
    getCKR ()
    {
        // Returns the raw LmError code given to the constructor, for comparison with the
        // constants.
        return this.lmError;
    }

}
