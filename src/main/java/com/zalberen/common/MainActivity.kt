/*
 * Runs one activity that connects a receipt printer over Bluetooth or USB, shows a merchant web
 * page, and prints receipts that the page sends as JSON. onCreate restores the merchant code, the
 * chosen paper-size radio button and any saved USB printer name from SharedPreferences. The two
 * discover buttons fill printerList and open one shared context menu, and the item chosen there
 * connects the printer. nextButton records the paper width, sends a test print and opens the
 * WebView, while skipBtn opens it directly. Page script calls PrintInterface.print, which parses
 * the JSON and hands it to printWebPage; there a Bluetooth printer, once initialized, is used
 * before the saved USB device.
 */
package com.zalberen.common

import BpPrinter.mylibrary.BluetoothConnectivity
import BpPrinter.mylibrary.BpPrinter_2
import BpPrinter.mylibrary.CardReader
import BpPrinter.mylibrary.CardScanner
import BpPrinter.mylibrary.Scrybe
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * This activity is passed as the context argument to BluetoothConnectivity and to getCardReader.
 */
class MainActivity : AppCompatActivity(), CardScanner, Scrybe {

    /**
     * Created in onCreate before any button can be pressed. onContextItemSelected connects through
     * it, and printWebPage reads aemPrinter from it again before every Bluetooth receipt.
     */
    lateinit var BpScrybeDevice: BluetoothConnectivity
    /**
     * The one context menu reads from this list, and both discover buttons share that menu.
     * getUsbListClicked and onPairedPrinters each replace the list just before openContextMenu, so
     * onCreateContextMenu needs it to be non-null by then.
     */
    var printerList: ArrayList<String>? = null
    var discoverButton: Button? = null
    /**
     * Assigned only after a Bluetooth menu choice connects. The ::Printer.isInitialized checks in
     * nextButton and printWebPage rely on this to choose Bluetooth over USB.
     */
    lateinit var CardReader: CardReader
    lateinit var Printer: BpPrinter_2
    private lateinit var webView: WebView
    private var usba: USBAdapter? = null
    private lateinit var sharedpreferences: SharedPreferences
    /**
     * Read from prefs in onCreate. Null means no code was stored, and then the welcome layout is
     * shown.
     */
    private var merchantCode: String? = null
    /**
     * Holds the checked radio button's view id as text, as stored by nextButton, not the button's
     * label.
     */
    private var savedPrinterSize: String? = null
    /**
     * Holds the USB device name, which is the text after USBPORT: in a menu title, taken from
     * prefs or from the menu. When it is non-null and no Bluetooth Printer is initialized, USB
     * printing is used.
     */
    private var savedPrinterName: String? = null
    /**
     * Sets the receipt column count: 0 until set, 32 for the 2 inch button, 42 for any other
     * button chosen in nextButton. printWebPage tests only for 32, so both 0 and 42 get the wide
     * layout.
     */
    private var glbPrinterWidth = 0
    var selectedPrinterSizeToSave: String? = null
    private var mainVw: RelativeLayout? = null
    private lateinit var welcomeLayout: LinearLayout
    private lateinit var merchantInput: EditText
    private lateinit var printerLayout: LinearLayout

    var oStream: OutputStream? = null
    var isUsbPrinterConnected = false
    var discoverUsbButton: Button? = null
    /**
     * Holds the raw list returned by PrintOrder. Null entries are dropped when it is copied into
     * printerList.
     */
    var connectedUsbList: Array<String>? = null
    var selectedPrinterSize: String? = null


    /**
     * Requested together in onCreate. onPairedPrinters checks BLUETOOTH_CONNECT again on its own
     * before it uses the adapter.
     */
    private val INITIAL_PERMS = arrayOf<String>(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE
    )

    /**
     * Request code sent along with INITIAL_PERMS to requestPermissions.
     */
    private val INITIAL_REQUEST = 1337



    /**
     * Forwards the device name to the current PrintOrder and does nothing while dlUsbPrinter is
     * null. Both callers have a PrintOrder ready: onCreate creates one just before the call, and
     * menu entries come from a list that getUsbListClicked built with a new one.
     */
    fun setUsbDevice(printerName: String) {
        if (dlUsbPrinter != null) {
            dlUsbPrinter!!.SetUsbDevice(printerName)
        }
    }

    /**
     * The order of steps matters. BpScrybeDevice exists before any handler can run, and
     * setContentView must come before every findViewById. requestPermissions only shows the system
     * dialog, and onCreate continues without waiting for the answer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw under the system bars, which hideSystemUI then hides.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
        hideSystemUI()
        BpScrybeDevice = BluetoothConnectivity(this)

        setContentView(R.layout.activity_main)
        ActivityCompat.requestPermissions(this,INITIAL_PERMS, INITIAL_REQUEST)
         discoverButton = findViewById<Button>(R.id.discoverButton)
        // Registering lets openContextMenu show the printer menu for this button. Each menu item
        // then carries this button's id.
        registerForContextMenu(discoverButton)
        discoverUsbButton = findViewById<Button>(R.id.discoverUsbButton)
        registerForContextMenu(discoverUsbButton)
        // This private preferences file holds the merchant code, the printer size id and the USB
        // printer name under the companion keys.
        sharedpreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE)
        merchantCode = sharedpreferences.getString(MERCHANT_CODE, null)



        // A stored code fills the input. Without one, the welcome layout is shown, and
        // merchantInput stays unassigned until onButtonClick looks it up.
        if(merchantCode != null)
    {
        merchantInput = findViewById<EditText>(R.id.merchantCodeTxt)
        merchantInput.setText(merchantCode)
    }
    else {

        welcomeLayout = findViewById<LinearLayout>(R.id.welcomelayout)
        welcomeLayout.setVisibility(View.VISIBLE)

    }
        // Any exception during the restore lands in the catch and shows the Printer NOT connected
        // toast with its message. One example is a saved size that toInt below cannot parse.
        try {
            savedPrinterSize = sharedpreferences.getString(PRINTER_SIZE, null)
            savedPrinterName = sharedpreferences.getString(SAVED_PRINTER_NAME, null)
            // A saved "2 inch" size restores the 32 columns that nextButton chose, for skipBtn too.
            val savedSizeButton = savedPrinterSize?.toIntOrNull()?.let { findViewById<RadioButton>(it) }
            if (savedSizeButton?.text.toString() == "2 inch") glbPrinterWidth = 32


            if (savedPrinterName != null) {

                // A saved name means the last menu choice was USB. A new PrintOrder is created and
                // pointed at that device without asking the user again.
                dlUsbPrinter = PrintOrder(this)
                setUsbDevice(savedPrinterName.toString())

                val usbConnectedText = findViewById<Button>(R.id.discoverUsbButton)
                usbConnectedText.text = "USB CONNECTED"
                usbConnectedText.setBackgroundColor(Color.parseColor("#68f780"))

                // Checks the saved size button again, so nextButton reads the same size if
                // pressed. This happens only when a USB name was also saved.
                val radioButton = savedPrinterSize?.let { findViewById<RadioButton>(it.toInt()) }
                radioButton?.setChecked(true)
            }

        }
        catch (e:Exception)
        {
            Toast.makeText(
                getApplicationContext(),
                "Printer NOT connected!" + e.message,
                Toast.LENGTH_LONG
            ).show()


        }

    }
    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }
    /**
     * The immersive flags are cleared when the bars are revealed, so they are set again each time
     * the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Builds the menu from printerList each time it opens. Every item uses the clicked button's
     * id, so items differ only by title, and onContextItemSelected parses that title.
     */
    public override fun onCreateContextMenu(
        menu: ContextMenu, v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle("Select Printer to connect")
        for (i in printerList!!.indices) menu.add(0, v.id, 0, printerList!![i])
    }

    /**
     * Routes by title: a title containing USBPORT: is a USB device, and any other title is a
     * Bluetooth printer name. It returns true every time, so the selection counts as handled even
     * when connecting failed.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        val usbmarker = "USBPORT:"
        var chosenPrinterNameToConnect = item.title.toString()
        try {
            if (chosenPrinterNameToConnect.contains(usbmarker)) {
                // For USBPORT:dev1, split gives an empty string and dev1, so parts[1] is the
                // device name. A title holding the marker twice keeps only the text between the
                // two markers.
                val parts = chosenPrinterNameToConnect.split(usbmarker)
                chosenPrinterNameToConnect = parts[1]
                savedPrinterName = chosenPrinterNameToConnect
                setUsbDevice(chosenPrinterNameToConnect)
            } else {
                // If connecting throws, the assignments after it are skipped. Printer then keeps
                // whatever it held before, and the discover button stays visible.
                BpScrybeDevice.connectToPrinter(chosenPrinterNameToConnect)
                CardReader = BpScrybeDevice.getCardReader(this)
                Printer = BpScrybeDevice.aemPrinter
                discoverButton?.visibility = View.INVISIBLE
            }
            // Only the USB name is saved, as onCreate restores any saved name as a USB device.
            val editor = sharedpreferences.edit()
            // For a Bluetooth choice with no USB name held, putString with null removes the key.
            // The next launch then restores no USB device.
            editor.putString(SAVED_PRINTER_NAME, savedPrinterName)
            editor.apply()
            Toast.makeText(this, "Connected with " + chosenPrinterNameToConnect, Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            // The toast is chosen by substrings of the exception message: one for failed service
            // discovery, one for a busy device, and a generic one for anything else.
            if (e.message!!.contains("Service discovery failed")) Toast.makeText(
                this,
                """
     Not Connected
     $chosenPrinterNameToConnect is unreachable or off otherwise it is connected with other device
     """.trimIndent(), Toast.LENGTH_SHORT
            ).show() else if (e.message!!.contains("Device or resource busy")) Toast.makeText(
                this,
                "the device is already connected",
                Toast.LENGTH_SHORT
            ).show() else Toast.makeText(this, "Unable to connect", Toast.LENGTH_SHORT)
                .show()
        }
        return true
    }



    /**
     * Requests api_base_url followed by the merchant code as typed. enqueue returns at once and
     * the response goes to onButtonClickCallback on an OkHttp thread. The catch here therefore
     * only sees errors from building or enqueueing the request, such as a URL that cannot be
     * parsed.
     */
    fun onButtonClick(view: View) {
        try {
            val client = OkHttpClient()
            merchantInput = findViewById<EditText>(R.id.merchantCodeTxt)
            val request: Request =
                Request.Builder().url(getString(R.string.api_base_url) + merchantInput.text).build()
            client.newCall(request).enqueue(onButtonClickCallback(view, this))
        } catch (ex: java.lang.Exception) {
            Toast.makeText(getApplicationContext(), "Error:" + ex.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Replaces dlUsbPrinter with a new PrintOrder on every click and then lists devices through
     * it. Nulls are dropped when copying, so a list of three with one null gives a menu of two.
     */
    fun getUsbListClicked(view: View) {
        dlUsbPrinter = PrintOrder(this)
        connectedUsbList = dlUsbPrinter!!.GetConnectedUsbList(getApplicationContext())
        val length = connectedUsbList?.size
        printerList = ArrayList<String>()

        // copy the connected USB devices into the printer list
        for (i in 0 until length!!) {
            if (connectedUsbList!![i] != null) {
                printerList!!.add(connectedUsbList!![i])
            }
        }
        if (printerList!!.size > 0) openContextMenu(view) else Toast.makeText(
            this,
            "No paired printer found",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Holds the merchant code that skipBtn and nextButton pass to ShowWebView. It is read at click
     * time, so whatever it holds then goes into the URL.
     */
    var loadMerchCode: String = ""

    /**
     * Opens the page without a size choice or a test print. glbPrinterWidth keeps the value
     * onCreate restored, or 0.
     */
    fun skipBtn(view: View) {
        ShowWebView(loadMerchCode)
    }

    /**
     * Null until onCreate finds a saved name or the USB list is fetched. Every USB print uses ?.,
     * so a null printer sends nothing.
     */
    var dlUsbPrinter: PrintOrder? = null
    @Throws(IOException::class)
    fun nextButton(view: View) {
        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = findViewById<RadioButton>(checkedId)
        }

        val selectedRadioButtonId = radioGroup.checkedRadioButtonId
        // RadioGroup reports -1 when no button is checked. In that case nothing is saved and the
        // width stays as it was.
        if (selectedRadioButtonId != -1) {
            // Get the RadioButton that is currently selected
            val selectedRadioButton = findViewById<RadioButton>(selectedRadioButtonId)
            // The view id is stored rather than the label, so onCreate can find the button again
            // with findViewById.
            selectedPrinterSizeToSave = selectedRadioButtonId.toString()
            selectedPrinterSize = selectedRadioButton.text.toString()
            // The 2 inch label gives 32 columns, and any other label gives 42. printWebPage reads
            // this width for every receipt that follows.
            if (selectedPrinterSize == "2 inch") glbPrinterWidth = 32 else glbPrinterWidth = 42
            val editor = sharedpreferences.edit()
            editor.putString(PRINTER_SIZE, selectedPrinterSizeToSave)
            editor.apply()
            // Bluetooth wins when both printers are set. USB is tried only when no Bluetooth
            // Printer was connected in this session but a USB name is known.
            if (::Printer.isInitialized) {
                Printer.print("Connected to bluetooth \u00fc \n\n\n\n\n")
                Printer.AutoCut()
                Printer.print("\n\n")
            } else if (savedPrinterName != null) {

                val dataToPrint = "Connected to USB Printer\n\n\n\n\n".toByteArray()
                // Each Print call sends one byte array. The text, the cut bytes and a final empty
                // array go out in that order.
                dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                val cutCommand = byteArrayOf(0x1D, 0x56, 0x01)
                dlUsbPrinter?.Print(this.getApplicationContext(), cutCommand)
                val dataToPrintFinal = "".toByteArray()
                dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrintFinal)
            } else {
                Toast.makeText(getApplicationContext(), "Printer NOT connected!", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            Toast.makeText(this, "Printer Size Selected!", Toast.LENGTH_SHORT).show()
        }
        ShowWebView(loadMerchCode)
    }

    /**
     * Hides the printer setup layout, shows the WebView and loads webview_base_url with the
     * merchant code appended as is in the merchantCode query parameter. Any exception here becomes
     * an error toast.
     */
    fun ShowWebView(merchCode: String) {
        try {
            printerLayout = findViewById<LinearLayout>(R.id.printerLayout)
            printerLayout.setVisibility(View.INVISIBLE)
            webView = findViewById<WebView>(R.id.webview)
            val webSettings: WebSettings = webView.getSettings()
            webView.setVisibility(View.VISIBLE)
            // JavaScript must be on, or the page cannot reach the PrintInterface object added
            // below.
            webSettings.setJavaScriptEnabled(true)
            webSettings.setDomStorageEnabled(true)
            webSettings.setAllowFileAccess(true)
            webSettings.setAllowContentAccess(true)
            // File access is allowed, but pages loaded from file URLs may not read other origins.
            webSettings.setAllowUniversalAccessFromFileURLs(false)
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT)
            // Page script reaches this object under the name PrintInterface, as in
            // PrintInterface.print(jsonText).
            webView.addJavascriptInterface(PrintInterface(webView), "PrintInterface")
            webView.setWebChromeClient(WebChromeClient())
            webView.setWebViewClient(ShowWebViewClient())
            val url = getString(R.string.webview_base_url) + "?merchantCode=" + merchCode
            webView.loadUrl(url)
        } catch (ex: java.lang.Exception) {
            Toast.makeText(getApplicationContext(), "Error:" + ex.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The page calls print on a background thread of the WebView rather than the main thread, so
     * printWebPage posts its work with runOnUiThread. The text is parsed here, outside
     * printWebPage's catch. Malformed JSON therefore throws out of this method before anything
     * prints.
     */
    inner class PrintInterface(private val webView: WebView) {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun print(receiptStr: String) {
            val receiptObj = JSONObject(receiptStr)
            printWebPage(receiptObj)

        }

    }

    /**
     * Measures the WebView with no size limit, lays it out at the measured size, and draws it into
     * a new ARGB_8888 bitmap of the same width and height, which it returns.
     */
    fun getBMforWebview(webView: WebView): Bitmap {
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            ),
            View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        )
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()
        val b = Bitmap.createBitmap(
            webView.measuredWidth,
            webView.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(b)

        val paint = Paint()
        val iHeight = b.height
        canvas.drawBitmap(b, 0f, iHeight.toFloat(), paint)
        webView.draw(canvas)
        return b
    }



    /**
     * Copied from glbPrinterWidth at the start of each print. The Bluetooth branch tests this
     * copy, while the USB branch reads glbPrinterWidth directly.
     */
    private var numChars = 0

    /**
     * Posts the whole receipt to the main thread. It uses Bluetooth when Printer is initialized,
     * otherwise USB when a name is saved, and otherwise shows a toast. On either printer, 32
     * columns selects the narrow layout, and any other width, including 0, selects the wide one.
     */
    private fun printWebPage(receiptObj: JSONObject) {
        runOnUiThread { try {
            numChars = glbPrinterWidth
            if (::Printer.isInitialized) {

                // The printer object is fetched from BpScrybeDevice again before each receipt
                // instead of reusing the one from the connect step.
                Printer = BpScrybeDevice.aemPrinter
                Printer.EscAbsolutePOS(0, 0)
                Printer.Initialize_Printer()

                var dashLine = " _______________________________\n"
                Printer.POS_Set_Text_alingment(1)
                Printer.POS_Set_Text_alingment(1)
                Printer.POS_Set_Text_alingment(1)
                if (numChars == 32) {
                    Printer.POS_Set_Text_alingment(1)
                    // getString throws JSONException when a key is absent. This ends the receipt
                    // partway, after some lines may already have been sent, and the error is told
                    // in a toast below. Only "merchant" is optional.
                    Printer.print(receiptObj.getString("tokenNo") + "\n")
                    Printer.print("\n")
                    Printer.POS_Set_Text_alingment(0)
                    if (receiptObj.has("merchant")) {
                        Printer.print(receiptObj.getString("merchant") + "\n")
                    }
                    Printer.print(receiptObj.getString("address") + "\n\n")
                    // Only this narrow Bluetooth layout turns # into - in the invoice number. The
                    // wide and USB layouts print it unchanged.
                    Printer.print(receiptObj.getString("invoiceNo").replace("#", "-") + "\n")
                    Printer.print(receiptObj.getString("date") + "\n")
                    Printer.print(dashLine)
                    Printer.print(
                        receiptObj.getString("header1") + "          " + receiptObj.getString("header2")
                                + " " + receiptObj.getString("header3") + " \n"
                    )
                    Printer.print(dashLine)
                    // orderItems is required. An empty array prints no rows and goes straight to
                    // the closing dash line.
                    val orderItems = receiptObj.getJSONArray("orderItems")
                    for (i in 0 until orderItems.length()) {
                        val itemObj = orderItems.getJSONObject(i)
                        var delimitedRow = ""
                        var itemName = itemObj.getString("name")
                        // Columns are padded with NUL characters to 17, 8 and 7, which adds up to
                        // the 32 columns. For name Tea, quantity 2 and price 1.50, that is 3+14,
                        // 1+7 and 4+3 characters. padEnd never shortens, so a longer value pushes
                        // the later columns to the right.
                        itemName = itemName.padEnd(17, '\u0000')
                        delimitedRow += itemName
                        var itemQuantity = itemObj.getString("quantity")
                        itemQuantity = itemQuantity.padEnd(8, '\u0000')
                        delimitedRow += itemQuantity
                        var itemPrice = itemObj.getString("price")
                        itemPrice = itemPrice.padEnd(7, '\u0000')
                        delimitedRow += itemPrice
                        Printer.print("$delimitedRow \n")
                    }
                    Printer.print(dashLine)
                    Printer.print(receiptObj.getString("subTotal") + "\n")
                    Printer.print(receiptObj.getString("tax") + "\n")
                    Printer.print(receiptObj.getString("total") + "\n")
                    Printer.print(dashLine)
                    Printer.print("\n")
                    Printer.print("Thank You!\n")
                    Printer.print(getString(R.string.receipt_footer))
                    Printer.print("\n")
                    Printer.setCarriageReturn()
                    Printer.print("\n\n")
                    // The narrow layout sends a carriage return before the cut. The
                    // setCarriageReturn after the if runs for both widths, after the cut.
                    Printer.AutoCut()
                } else {
                    // The wide layout initializes the printer a second time. Its header uses wider
                    // spacing than the narrow one.
                    Printer.Initialize_Printer()
                    Printer.POS_Set_Text_alingment(1)
                    Printer.print(receiptObj.getString("tokenNo") + "\n")
                    Printer.print("\n")
                    Printer.POS_Set_Text_alingment(0)
                    if (receiptObj.has("merchant")) {
                        Printer.print(receiptObj.getString("merchant") + "\n")
                    }
                    Printer.print(receiptObj.getString("address") + "\n\n")
                    Printer.print(receiptObj.getString("invoiceNo") + "\n")
                    Printer.print(receiptObj.getString("date") + "\n")
                    Printer.print(dashLine)
                    Printer.print(
                        receiptObj.getString("header1") + "                    " + receiptObj.getString(
                            "header2"
                        )
                                + " " + receiptObj.getString("header3") + " \n"
                    )
                    Printer.print(dashLine)
                    val orderItems = receiptObj.getJSONArray("orderItems")
                    for (i in 0 until orderItems.length()) {
                        val itemObj = orderItems.getJSONObject(i)
                        var delimitedRow = ""
                        var itemName = itemObj.getString("name")
                        // Name padding of 27, with 8 and 7 for the other columns, gives the 42
                        // columns that nextButton assigns to the wide size.
                        itemName = itemName.padEnd(27, '\u0000')
                        delimitedRow += itemName
                        var itemQuantity = itemObj.getString("quantity")
                        itemQuantity = itemQuantity.padEnd(8, '\u0000')
                        delimitedRow += itemQuantity
                        var itemPrice = itemObj.getString("price")
                        itemPrice = itemPrice.padEnd(7, '\u0000')
                        delimitedRow += itemPrice
                        Printer.print("$delimitedRow \n")
                    }
                    Printer.print(dashLine)
                    Printer.print(receiptObj.getString("subTotal") + "\n")
                    Printer.print(receiptObj.getString("tax") + "\n")
                    Printer.print(receiptObj.getString("total") + "\n")
                    Printer.print(dashLine)
                    Printer.print("\n")
                    Printer.print("Thank You! \n")
                    Printer.print("\n")
                    Printer.print(getString(R.string.receipt_footer))
                    Printer.print("\n\n ")
                    Printer.AutoCut()
                }
                Printer.setCarriageReturn()
            } else if (savedPrinterName != null) {

                Toast.makeText(getApplicationContext(), "Printing Invoice!!", Toast.LENGTH_LONG).show()


                // Unlike the Bluetooth layouts, both USB layouts draw dash lines, send each piece
                // as its own byte array, and add a dash line between tax and total.
                if (glbPrinterWidth == 32) {

                    val dashLine = " ------------------------------\n"
                    var dataToPrint =
                        (receiptObj.getString("tokenNo") + "\n\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    if (receiptObj.has("merchant")) {
                        dataToPrint =
                            (receiptObj.getString("merchant") + "\n").toByteArray()
                        dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    }
                    dataToPrint = (receiptObj.getString("address") + "\n\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("invoiceNo") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("date") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("header1") + "         " + receiptObj.getString("header2")
                            + "   " + receiptObj.getString("header3") + " \n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    val orderItems = receiptObj.getJSONArray("orderItems")
                    for (i in 0 until orderItems.length()) {
                        val itemObj = orderItems.getJSONObject(i)
                        var delimitedRow = ""
                        var itemName = itemObj.getString("name")
                        // Uses the same 17, 8 and 7 NUL padding as the narrow Bluetooth rows. Each
                        // row is 32 characters before the trailing space and newline when no value
                        // is longer than its column.
                        itemName = itemName.padEnd(17, '\u0000')
                        delimitedRow += itemName
                        var itemQuantity = itemObj.getString("quantity")
                        itemQuantity = itemQuantity.padEnd(8, '\u0000')
                        delimitedRow += itemQuantity
                        var itemPrice = itemObj.getString("price")
                        itemPrice = itemPrice.padEnd(7, '\u0000')
                        delimitedRow += itemPrice
                        dataToPrint = "$delimitedRow \n".toByteArray()
                        dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    }
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("subTotal") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("tax") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("total") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    // Holds a single newline byte. It is sent twice before the thank-you line and
                    // twice after the footer.
                    val newLineCommand = byteArrayOf(0x0A)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    dataToPrint = "Thank You\n".toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = ("\n" + getString(R.string.receipt_footer)).toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    // Three newlines and then the cut bytes end the narrow receipt. The wide
                    // receipt sends four newlines before its cut.
                    val cutCommand = byteArrayOf(0x1D, 0x56, 0x01)
                    dataToPrint = "\n\n\n".toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dlUsbPrinter?.Print(this.getApplicationContext(), cutCommand)
                } else {

                    val dashLine = " ----------------------------------------\n"
                    var dataToPrint =
                        (receiptObj.getString("tokenNo") + "\n\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    if (receiptObj.has("merchant")) {
                        dataToPrint =
                            (receiptObj.getString("merchant") + "\n").toByteArray()
                        dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    }
                    dataToPrint = (receiptObj.getString("address") + "\n\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("invoiceNo") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("date") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("header1") + "                  " + receiptObj.getString("header2")
                            + "   " + receiptObj.getString("header3") + "  \n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    val orderItems = receiptObj.getJSONArray("orderItems")
                    for (i in 0 until orderItems.length()) {
                        val itemObj = orderItems.getJSONObject(i)
                        var delimitedRow = ""
                        var itemName = itemObj.getString("name")
                        // The wide USB rows use 27 characters for the name, so a row fills 42
                        // columns before the trailing space and newline.
                        itemName = itemName.padEnd(27, '\u0000')
                        delimitedRow += itemName
                        var itemQuantity = itemObj.getString("quantity")
                        itemQuantity = itemQuantity.padEnd(8, '\u0000')
                        delimitedRow += itemQuantity
                        var itemPrice = itemObj.getString("price")
                        itemPrice = itemPrice.padEnd(7, '\u0000')
                        delimitedRow += itemPrice
                        dataToPrint = "$delimitedRow \n".toByteArray()
                        dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    }
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("subTotal") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("tax") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = (receiptObj.getString("total") + "\n").toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = dashLine.toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    val newLineCommand = byteArrayOf(0x0A)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    dataToPrint = "Thank You!\n".toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dataToPrint = ("\n" + getString(R.string.receipt_footer)).toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    dlUsbPrinter?.Print(this.getApplicationContext(), newLineCommand)
                    val cutCommand = byteArrayOf(0x1D, 0x56, 0x01)
                    dataToPrint = "\n\n\n\n".toByteArray()
                    dlUsbPrinter?.Print(this.getApplicationContext(), dataToPrint)
                    dlUsbPrinter?.Print(this.getApplicationContext(), cutCommand)
                }
            } else {
                Toast.makeText(getApplicationContext(), "Printer NOT connected!", Toast.LENGTH_LONG)
                    .show()
            }
        } catch (ex: JSONException) {
            Toast.makeText(getApplicationContext(), "Error:" + ex.message, Toast.LENGTH_LONG).show()
        } }
    }

    override fun onScanMSR(card: String?, track: CardReader.CARD_TRACK?) {
        TODO("Not yet implemented")
    }

    override fun onScanDLCard(card: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanRCCard(card: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanRFD(rfdData: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanPacket(packet: String?) {
        TODO("Not yet implemented")
    }

    override fun onScanFwUpdateRespPacket(packet: ByteArray?) {
        TODO("Not yet implemented")
    }

    override fun onDiscoveryComplete(devices: ArrayList<String?>?) {
        TODO("Not yet implemented")
    }

    override fun onUsbConnected() {
        TODO("Not yet implemented")
    }

    /**
     * Pairs with one fixed device name, then places all of the library's paired printers into
     * printerList for the shared menu. A chosen entry goes through the Bluetooth branch of
     * onContextItemSelected unless its title contains USBPORT:.
     */
    fun onPairedPrinters(view: View) {

        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Returns when the adapter is off or BLUETOOTH_CONNECT is not granted, so pairing is
        // attempted only with the adapter on and the permission granted.
        if (!mBluetoothAdapter.isEnabled ||
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        BpScrybeDevice.pairPrinter("BTprinter0314")
        printerList = BpScrybeDevice.pairedPrinters

        if (printerList!!.size > 0) openContextMenu(view) else Toast.makeText(
            this,
            "No paired printer found",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * A member extension, callable only inside this activity. It hides the soft keyboard attached
     * to this view's window.
     */
    fun View.hideKeyboard() {
        val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Crops away the outer rows and columns whose pixels all equal color. Example: in a 100x50
     * bitmap whose other pixels span rows 10 to 39 and columns 5 to 94, MTop, MBot, MLeft and
     * MRight are 10, 10, 5 and 5, giving a 90x30 crop at (5,10). If every pixel equals color, all
     * margins stay 0 and the crop is the whole bitmap.
     */
    fun removeMargins(
        bmp: Bitmap,
        color: Int
    ): Bitmap {
        var dtMili = System.currentTimeMillis()
        var MTop = 0
        var MBot = 0
        var MLeft = 0
        var MRight = 0
        var found = false
        // getPixels fills bmpIn row by row, so index i is pixel (i % width, i / width). The loop
        // below copies it into bmpInt[x][y]; with width 4, index 5 goes to bmpInt[1][1].
        val bmpIn = IntArray(bmp.width * bmp.height)
        val bmpInt = Array(bmp.width) { IntArray(bmp.height) }
        bmp.getPixels(bmpIn, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        var contX = 0
        var contY = 0
        for (ii in bmpIn.indices) {
            bmpInt[contX][contY] = bmpIn[ii]
            contX++
            if (contX >= bmp.width) {
                contX = 0
                contY++
                if (contY >= bmp.height) {
                    break
                }
            }
        }
        // Scans rows from the top and stops at the first row that has any pixel unlike color.
        loop@ for (hP in 0 until bmpInt[0].size) {
            if (found) break
            for (wP in bmpInt.indices) {
                if (bmpInt[wP][hP] != color) {
                    Log.e("MTop 2", "Pixel found @$hP")
                    MTop = hP
                    found = true
                    break@loop
                }
            }
        }
        found = false
        loop@ for (hP in bmpInt[0].size - 1 downTo 0) {
            if (found) break
            for (wP in bmpInt.indices) {
                if (bmpInt[wP][hP] != color) {
                    Log.e("MBot 2", "Pixel found @$hP")
                    // MBot counts the rows below the last non-background row. The outer found
                    // check ends the scan after the inner break.
                    MBot = bmp.height - hP - 1
                    found = true
                    break
                }
            }
        }
        found = false
        // Scans columns from the left, checking each whole column from top to bottom. The
        // right-hand scan below does the same from the last column.
        loop@ for (wP in bmpInt.indices) {
            if (found) break
            for (hP in bmpInt[0].indices) {
                if (bmpInt[wP][hP] != color) {
                    Log.e("MLeft 2", "Pixel found @$wP")
                    MLeft = wP
                    found = true
                    break@loop
                }
            }
        }
        found = false
        loop@ for (wP in bmpInt.indices.reversed()) {
            if (found) break
            for (hP in bmpInt[0].indices) {
                if (bmpInt[wP][hP] != color) {
                    Log.e("MRight 2", "Pixel found @$wP")
                    MRight = bmp.width - wP - 1
                    found = true
                    break@loop
                }
            }
        }
        // The crop size is what remains after the four margins are taken away. createBitmap takes
        // that rectangle of bmp, starting at (MLeft, MTop).
        val sizeY = bmp.height - MBot - MTop
        val sizeX = bmp.width - MRight - MLeft
        val bmp2 = Bitmap.createBitmap(bmp, MLeft, MTop, sizeX, sizeY)
        // Measures the time for the whole scan, which is logged together with the bitmap and array
        // sizes.
        dtMili = System.currentTimeMillis() - dtMili
        Log.e(
            "Margin   2",
            """
            Time needed ${dtMili}mSec
            h:${bmp.width}w:${bmp.height}
            array x:${bmpInt.size}y:${bmpInt[0].size}
            """.trimIndent()
        )
        return bmp2
    }


    /**
     * Holds the SharedPreferences file name and keys. PRINTER_SIZE stores a radio button id as
     * text, and SAVED_PRINTER_NAME stores the USB device name.
     */
    companion object {
        const val MERCHANT_CODE = "merchant_code"
        const val PRINTER_SIZE = "printer_size"
        const val SAVED_PRINTER_NAME = "printer_name_saved"
        const val SHARED_PREFS = "MERCHANT_INFO"

    }
}
