/*
 * Scans the serial ports for a device that answers a one-byte handshake with 'O', keeps that port
 * open with this object as its event listener, and mirrors the connection state into static GUI
 * fields of BioTetronicSanny. When the device is first seen, it plays a sound and either reads and
 * saves the machine serial or queries and applies the lock status. The listener collects incoming
 * bytes in the shared buffer sb: single bytes act as control signals, and longer chunks form
 * measurement lines that are decoded into resistance and reactance. BioTetronicSanny.lendo
 * coordinates the scans, the keepalive, the commands and the measurements.
 */
package br.com.dm.bio;

import br.com.dm.bio.gui.BioTetronicSanny;
import br.com.dm.bio.gui.FindNumbers;
import br.com.dm.bio.gui.Resources;
import br.com.dm.bio.sound.Mp3PlayerDemo;

import java.awt.Cursor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Procura dinamicamente na lista de portas seriais pelo dispositivo Bio e
 * atualiza o status da conexao
 * 
 */
public class DetectBio extends TimerTask implements Resources,SerialPortEventListener{

    /**
     * Only read and written through isAutocheck and setAutocheck; the detection code never
     * consults it.
     */
    private boolean autocheck;
    private boolean serialDetected;
    /**
     * True while a port answered the handshake with 'O' and was kept open with this listener;
     * while true, detectPorts opens no port and only looks for the stored port name.
     */
    private boolean bioDetected;
    
    /**
     * Set false after the first successful detection, so the one-minute keepalive timer is
     * scheduled once for the life of this object.
     */
    private boolean firstPass;
    /**
     * Guards run(): false only while a scan is under way, since run() sets it back to true after
     * every call.
     */
    private boolean sinc = false;
    private boolean mantemLigada = false;
    
    /**
     * Replaced on each connect call, so it holds the last port tried; the keepalive, the listener
     * and the command methods all use whatever it holds.
     */
    private SerialPort serialPort;
    /**
     * Timer of the Medidas task started by sendReadCommand; cancelled and replaced on the next
     * start.
     */
    private Timer timeSerial;
    /**
     * Pending measurement timeout; Medidas replaces it, and serialEvent cancels it when a data
     * chunk arrives.
     */
    private Timer timeOut;
    /**
     * Each new sound cancels the previous sound timer before scheduling, so only the latest one is
     * kept.
     */
    private Timer timerSound;
    
    /**
     * serialEvent appends incoming data chunks here. The command methods clear it before writing
     * and read it 500 ms later, so their reply is whatever the listener collected in between.
     */
    private StringBuffer sb = new StringBuffer();
    
    /**
     * Loaded once at class initialisation; a missing bundle or key makes class loading fail with
     * MissingResourceException.
     */
    private static final String eletrodoErro = ResourceBundle.getBundle("br/com/dm/bio/resources/Bio").getString("bio.status.panel.eletrodo.erro");
    /**
     * Written by the reader timer thread in connect and read by the thread running connect after
     * its sleep.
     */
    private byte[] retorno;
    
    /**
     * 10 000 ms between the start of a measurement and TimeoutSerial, unless a data chunk cancels
     * it first.
     */
    private static final int timeOutValue = 10 * 1000;
    
      /**
       * Always prints one decimal using the default locale's separator, which is why values read
       * back from the text fields have ',' replaced with '.' before parsing.
       */
      private DecimalFormat df = new DecimalFormat("####.0");

    
    /**
     * The window argument is not kept; GUI and shared state are reached through static fields of
     * BioTetronicSanny. sinc starts true so the first run() scans.
     */
    public DetectBio(boolean autocheck,BioTetronicSanny bioTetronicSanny) {
        this.autocheck = autocheck;
        sinc = true;
        firstPass = true;
    }

    /***
     * Tarefa periodica de deteccao das portas
     */
    @Override
    public void run() {
        // A scan is skipped while BioTetronicSanny.lendo is set, so probing does not write 'b' and
        // 'U' to ports during a reading or command.
        if(sinc && (!BioTetronicSanny.lendo)){
            sinc = false;
            detectPorts();

        }
        sinc = true;
    }

    private List<String> detectPorts(){
        // serialDetected is recomputed from scratch on each scan; the status label below is driven
        // by its final value.
        serialDetected = false;
        List<String> result = new ArrayList<String>();

        String[] portNames = SerialPortList.getPortNames();
        for(String porta : portNames) {
            // connect is tried port by port in list order only while no device is attached.
            if(bioDetected== false){
                if(connect(porta)) {
                    serialDetected = true;
                } else {
                    serialDetected = false;
                }
            }

            // The keepalive is scheduled on the first pass that finds a device, starting
            // immediately and repeating every 60 s, and keeps checking serialDetected on every
            // tick.
            if(firstPass && serialDetected){
                firstPass = false;
                // renova a conexao a cada minuto enviando 'U'
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if(serialDetected){
                                
                                // resetando is raised on every tick, even when lendo blocks the
                                // write; a lone 'O' byte in serialEvent lowers it again.
                                BioTetronicSanny.resetando = true;
                                if(!BioTetronicSanny.lendo){
                                System.out.println("+++++++++++++ renova ++++++++++++++++++++");
                                serialPort.writeBytes("U".getBytes());
                                }
                            }
                        } catch (SerialPortException ex) {
                            Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
                            System.out.println(ex);
                        }
                    }
                }, 0, 60 * 1000);
            }
            
            // connect stores the answering port in portaBio, so a successful connect stops the
            // loop here. While bioDetected is true, presence rests only on the stored name still
            // appearing in the port list.
            if(porta.equalsIgnoreCase(BioTetronicSanny.portaBio)){
                    serialDetected = true;
                    break;
            }

        }

        if(serialDetected == true){
            // The connect-time actions (icon, sound, serial read or lock check) run only on the
            // change to ON, since a label already showing STATUS_DEVICE_ON skips them on later
            // scans.
            if(!BioTetronicSanny.lbStatusBio.getText().equalsIgnoreCase(BioTetronicSanny.STATUS_DEVICE_ON)){
                BioTetronicSanny.lbStatusBio.setIcon(new ImageIcon(getClass().getResource("/br/com/dm/bio/resources/images/nav_plain_green_16.png")));
                BioTetronicSanny.lbStatusBio.setText(BioTetronicSanny.STATUS_DEVICE_ON);
                BioTetronicSanny.isDispON = true;
                //Sinaliza audio 
                timerSound = new Timer();
                Mp3PlayerDemo mp3PlayerDemo = new Mp3PlayerDemo("connect_bio.mp3");
                timerSound.schedule(mp3PlayerDemo, 0);
                
                System.out.println("Ser "+ BioTetronicSanny.jaTemSerial);
                if(!BioTetronicSanny.jaTemSerial){
                    // Returns "FirmAntigo" when the reply has no '#'. Returns null when a reading
                    // is in progress or the write fails; then nothing is saved and the serial is
                    // asked again on the next connection.
                    String nSerial = mandarLerSerialNaMaquina();
                    if(nSerial != null){
                    if(nSerial.equals("FirmAntigo")){
                        BioTetronicSanny.firmwAntigo();
                    }else{
                        BioTetronicSanny.salvaSerial(nSerial);
                    }
                    BioTetronicSanny.verificaNumeroSerial();
                    JOptionPane.showMessageDialog(null, "O software atualizou algumas configurações e a maquina deve ser desligada,\n"
                            + "Caso a maquina não desligue automaticamente, reinicie o equipamento");
                    // Sends the same byte that desligaBio writes before exiting, matching the
                    // dialog's request that the machine be switched off.
                    if(serialPort != null && serialDetected == true){
                        try {
                            serialPort.writeByte((byte)68);
                        } catch (SerialPortException ex) {
                            Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    }
                    
                }else{
                    // Lock status is only queried when the stored machine serial is not "2.0.4".
                    // BioTetronicSanny.verificaBloqueio maps the reply to 1 (lock), 0 (unlock)
                    // or anything else (no action).
                    if(!BioTetronicSanny.numeroDeSerialMaquina.equals("2.0.4")){
                    // mandarVerStatusMaquina returns null when lendo is set or the write fails,
                    // and verificaBloqueio then receives null.
                    int isDispBlock = BioTetronicSanny.verificaBloqueio(this.mandarVerStatusMaquina());
                    if(isDispBlock == 1){
                        System.out.println("BLOQUEIA");
                        String retorno = this.bloqueiaBioPlugada(BioTetronicSanny.numeroDeSerialMaquina);
                        // The reply is only checked for the text "Blq"; a null reply skips the
                        // notice.
                        if(retorno != null && retorno.contains("Blq")){
                            BioTetronicSanny.avisaquebloqueou();
                        }
                        
                    }else if(isDispBlock == 0){
                        System.out.println("DESBLOQUEIA");
                        // The reply to the unlock command is not examined.
                        this.desbloqueiaBioPlugada(BioTetronicSanny.numeroDeSerialMaquina);
                    }else{
                        System.out.println("FAZ NADA");
                    }
                    }
                }
                
            }
        } else {
            // Runs on every scan where no port answered and the stored port name is absent, not
            // only on the change to OFF.
            BioTetronicSanny.lbStatusBio.setIcon(new ImageIcon(getClass().getResource("/br/com/dm/bio/resources/images/nav_plain_red_16.png")));
            BioTetronicSanny.lbStatusBio.setText(BioTetronicSanny.STATUS_DEVICE_OFF);
            BioTetronicSanny.isDispON = false;
            bioDetected = false;
            // The port of a device that is gone is closed, with its listener.
            fechaPorta();
        }
        return result;
    }


     /**
      * Opens portaSel at 9600 baud, 8 data bits, 1 stop bit and no parity, writes "b" then "U",
      * and waits about 700 ms in total for a reply. Only the exact single byte 'O' counts as the
      * device: resetando is lowered, the name goes to BioTetronicSanny.portaBio, and this object
      * becomes the port's listener. Any SerialPortException, such as a busy or vanished port,
      * returns false after closing.
      */
     private boolean connect(String portaSel){
        // Assigned before opening so fechaPorta and the listener act on this port.
        serialPort = new SerialPort(portaSel);


        try {
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_9600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
            // Raised for the handshake and lowered below only when the reply is 'O'.
            BioTetronicSanny.resetando = true;
            serialPort.writeBytes("b".getBytes());
            serialPort.writeBytes("U".getBytes());
            retorno = null;
            // The one-byte read runs on a separate timer thread while this thread sleeps 500 ms.
            // It gives up after 450 ms, so no reader is left waiting on a port that is closed and
            // whose number is reused. The result is only looked at after that wait, so a slower
            // reply counts as no device.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        
                        // Only one byte is read; any further bytes stay in the port's input
                        // buffer.
                        for(int i = 0; i < 45 && serialPort.getInputBufferBytesCount() < 1; i++){
                            pause(10);
                        }
                        if(serialPort.getInputBufferBytesCount() > 0){
                            retorno = serialPort.readBytes(1);
                        }

                    } catch (SerialPortException ex) {
                        Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }, 0);
    
        try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
            }
            // With no reply, any byte other than 'O' is stored so the status check below fails.
            // A port that did not answer 'O' is closed. The event listener is registered only on
            // a port that answered 'O'.
            if(retorno == null ){
            retorno = new byte[]{88};
            this.serialPort.closePort();
            
            }
          
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
            }
            // With the default charset, an 'O' byte gives the string "O", and the placeholder byte
            // gives something else.
            String status = new String(retorno);

            if("O".equals(status) ){
                BioTetronicSanny.resetando = false;
                BioTetronicSanny.portaBio = portaSel;
                bioDetected = true;
                serialPort.addEventListener(this);
            }else{
                bioDetected = false;
                // fechaPorta checks isOpened, so a port already closed above is not closed a
                // second time.
                fechaPorta();
            }
        
        } catch (SerialPortException ex) {
         bioDetected = false;   
            fechaPorta();
        }
    return bioDetected;
    }


    public boolean isAutocheck() {
        return autocheck;
    }

    public void setAutocheck(boolean autocheck) {
        this.autocheck = autocheck;
    }

    /**
     * An interruption is swallowed, so the pause just ends early.
     */
    private void pause(long l) {
        try { Thread.sleep(l); } catch (InterruptedException e) {}
    }

    /**
     * Does nothing when no port was created or it is already closed; a close failure is only
     * logged.
     */
    private void fechaPorta() {
        if(serialPort != null && serialPort.isOpened()){
            try {
                serialPort.closePort();
            } catch (SerialPortException ex) {
                Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

     //Eventos de Escuta
    @Override
    public void serialEvent(SerialPortEvent spe) {
        // Only RXCHAR (data available) is handled; other event types are ignored.
        switch(spe.getEventType()){
            case SerialPortEvent.RXCHAR: //Data available
                if(serialPort != null && serialPort.isOpened()){   
                try {
                    // readBytes() returns what is buffered at this moment, so one line can arrive
                    // split over several events, which is why data chunks are collected in sb.
                    byte buffer[] = serialPort.readBytes();
                    byte menor = (byte)'<';
                    if(buffer != null){
                    // A chunk longer than one byte, or a lone '<', counts as measurement data; any
                    // other single byte is a control signal and never reaches sb.
                    if(buffer.length != 1 || buffer[0] == menor){
                        // Any data chunk cancels the pending timeout and clears lendo, even before
                        // a full line has arrived.
                        if(timeOut != null){
                            timeOut.cancel();
                            BioTetronicSanny.lendo = false;
                        }
                        sb.append(new String(buffer));
                        // Handled once more than 17 characters are buffered, and the whole buffer
                        // is then decoded as one. For example, "R=005123XC=00602\r\n" is 18
                        // characters and becomes "R=005123XC=00602$".
                        if(sb.length() > 17){
                            String linha = sb.toString();
                            linha = linha.replace("\r", "");
                            linha = linha.replace("\n", "");
                            // '$' marks the end for decodeDados, which takes the reactance digits
                            // up to it.
                            linha = linha + "$";
                            
                            // Cleared before the check below, so a line that arrives while another
                            // tab is shown or the start button is disabled is dropped.
                            sb.delete(0, sb.length());
                            if(BioTetronicSanny.btIniciarTeste.isEnabled() && BioTetronicSanny.jTabbedPane1.getSelectedIndex() == 3){
                            //exibir resultado
                            decodeDados(linha);
                            }
                        }
                    }else if(buffer.length == 1){
                       
                        switch(buffer[0]){
                            
                            case 'O': //Ocioso
                                 BioTetronicSanny.resetando = false;
                                BioTetronicSanny.btIniciarTeste.setEnabled(true);
                            break;
                            // A lone 'S' starts a measurement through sendReadCommand, whose own
                            // guards may still ignore it.
                            case 'S':
                                sendReadCommand();
                            break;
                        }
                    }
                }


                } catch (SerialPortException ex) {
                    Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
                }}
                
            break;
        }
    }

     //Enviar comandos
   public void sendReadCommand() {
       // Starts a measurement only when lendo is clear, tab 3 is selected and the start button is
       // enabled. lendo then stays true until a data chunk or the timeout clears it.
       if(!BioTetronicSanny.lendo && BioTetronicSanny.jTabbedPane1.getSelectedIndex() == 3){
            try {
                if(!BioTetronicSanny.btIniciarTeste.isEnabled())
                    return;
                BioTetronicSanny.lendo = true;
                serialPort.writeByte((byte)83);
                System.out.println("=== START ====");
                // Cleared after the write, so earlier leftover bytes do not prefix the new line.
                sb.delete(0, sb.length());
                 if(timeSerial != null){
                    timeSerial.cancel();
                    timeSerial = null;
                }
                timeSerial = new Timer();
                // Runs at once on its own timer thread; the 10 s timeout is armed there.
                timeSerial.schedule(new Medidas(), 0);
                
                if(timerSound != null){
                    timerSound.cancel();
                    timerSound = null;
                }
                timerSound = new Timer();


                // Clears any electrode error shown earlier by TimeoutSerial.
                BioTetronicSanny.lbStatusMSG.setText(null);
                Mp3PlayerDemo mp3PlayerDemo = new Mp3PlayerDemo("bipMonitor5.mp3");
                timerSound.schedule(mp3PlayerDemo, 0);
   

            } catch (SerialPortException ex) {
                Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
                // A failed write releases lendo, and no timeout is armed.
                BioTetronicSanny.lendo = false;
            }

       }
}
   
       /**
        * The program exits even when no device is connected or the write throws.
        */
       public void desligaBio(){
        // Raised first so run() and the keepalive skip their writes while the program exits.
        BioTetronicSanny.lendo = true;
        try {
            if(serialPort != null && serialDetected == true){
                serialPort.writeByte((byte)68);
            }
        } catch (SerialPortException ex) {
            Logger.getLogger(DetectBio.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    
    }
     
     /**
      * Arms a fresh timeout, cancelling any earlier one, and empties the resistance and reactance
      * fields before the new reading arrives.
      */
     private class Medidas extends TimerTask{

        @Override
        public void run() {
            if(timeOut != null){
                timeOut.cancel();
                timeOut = null;
            }
            timeOut = new Timer();
            timeOut.schedule(new TimeoutSerial(), timeOutValue);
            BioTetronicSanny.tfResistencia.setText("");
            BioTetronicSanny.tfReactancia.setText("");
           
        }

    }
    
    /**
    * Classe do tempo limite da leitura.
    */
   private class TimeoutSerial extends TimerTask{

        /**
         * Runs only when no data chunk cancelled it within 10 s of a measurement start. It reports
         * the electrode error, plays the error sound, restores the cursor and releases lendo.
         */
        @Override
        public void run() {
            BioTetronicSanny.lbStatusMSG.setText(eletrodoErro);
           

            if(timerSound != null){
                timerSound.cancel();
                timerSound = null;
            }
            timerSound = new Timer();
            Mp3PlayerDemo mp3PlayerDemo = new Mp3PlayerDemo("erro_entrada_manual.mp3");
            timerSound.schedule(mp3PlayerDemo, 0);
            
            BioTetronicSanny.jpMain.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            BioTetronicSanny.lendo = false;

        }

    }
    
    
    /**
     * Takes a line such as "R=005123XC=00602$". Each field is parsed as an integer scaled by 10:
     * 5123 shows as 512.3 and 602 as 60.2. The value is then combined with the readings already
     * stored in r1, r2 and xc1, xc2.
     */
    public void decodeDados(String linha){
        System.out.println("Quantidade Linhas" +linha.length());
        
       // Lines of 14 characters or fewer, or without both "R=" and "XC=", only restore the cursor.
       if(linha.length() >  14){
           if(linha.indexOf("R=") != -1 && linha.indexOf("XC=") != -1){
            
            String resistencia = linha.substring(linha.indexOf("R=") + 2, linha.indexOf("XC="));
            String reatancia = linha.substring(linha.indexOf("XC=") + 3, linha.indexOf("$"));
            String impedancia = "0";
            String anguloFase = "0";
            
            
            // Leading zeros parse fine. A field holding anything else, such as a space, makes
            // Integer.parseInt throw NumberFormatException, which is not caught in this method or
            // by serialEvent's catch.
            Integer resistenciaInt = Integer.parseInt(resistencia);
            Integer reatanciaInt = Integer.parseInt(reatancia);
            Integer impedanciaInt = Integer.parseInt(impedancia);
            Integer anguloFaseInt= Integer.parseInt(anguloFase);
            
            resistencia = df.format(resistenciaInt / 10.0f);
            reatancia = df.format(reatanciaInt / 10.0f);
            impedancia = df.format(impedanciaInt / 10.0f);
            
            DecimalFormat df2 = new DecimalFormat("#.00");
            anguloFase = df2.format(anguloFaseInt / 100.0f);

            // leituras counts the readings taken before this one: 0 shows the raw value, 1
            // averages it with the first, and 2 combines it with the first two; other counts show
            // the raw value.
            switch(BioTetronicSanny.leituras){
            case 1:  
            {
                
                Float r1F = Float.parseFloat(BioTetronicSanny.r1.getText().replace(",", "."))*10.0f;
                Integer r1Int = r1F.intValue();
                Float xc1F = Float.parseFloat(BioTetronicSanny.xc1.getText().replace(",", "."))*10.0f;
                Integer xc1Int = xc1F.intValue();
                
                
                // Integer division truncates: a stored 512.3 (5123) and a new 5133 give (5133 +
                // 5123) / 2 = 5128, shown as 512.8.
                resistenciaInt = (resistenciaInt+ r1Int  )/ 2;
                reatanciaInt = (reatanciaInt + xc1Int)/ 2;
                impedanciaInt = 0;
                anguloFaseInt = 0;
              
            break;
            }
            case 2:
            {
                List<Integer> nums = new ArrayList<Integer>();
                Float r1F = Float.parseFloat(BioTetronicSanny.r1.getText().replace(",", "."))*10.0f;
                Integer r1Int = r1F.intValue();
                 nums.add(r1Int);
                Float r2F = Float.parseFloat(BioTetronicSanny.r2.getText().replace(",", "."))*10.0f;
                Integer r2Int = r2F.intValue();
                nums.add(r2Int);
                nums.add(resistenciaInt);
                // The list holds r1, r2 and the new value in that order, and the element at index
                // 1 of the list returned by FindNumbers.nowCompute replaces the reading.
                nums = FindNumbers.nowCompute(nums);
                resistenciaInt = nums.get(1);
                ///reatancia
                List<Integer> numsX = new ArrayList<Integer>();
                Float xc1F = Float.parseFloat(BioTetronicSanny.xc1.getText().replace(",", "."))*10.0f;
                Integer xc1Int = xc1F.intValue();
                numsX.add(xc1Int );
                Float xc2F = Float.parseFloat(BioTetronicSanny.xc2.getText().replace(",", "."))*10.0f;
                Integer xc2Int = xc2F.intValue();
                numsX.add(xc2Int);
                numsX.add(reatanciaInt);
                numsX = FindNumbers.nowCompute(numsX);
                reatanciaInt = numsX.get(1);
            break;
            }

            }
            
            // The displayed values are the combined ones; imped and anguloFz come from values
            // fixed at zero.
            String resist = df.format(resistenciaInt / 10.0f);
            String reata = df.format(reatanciaInt / 10.0f);
            String  imped= df.format(impedanciaInt / 10.0f);
            
            String anguloFz= df2.format(anguloFaseInt / 100.0f);
            
            BioTetronicSanny.tfResistencia.setText(resist);
            BioTetronicSanny.tfReactancia.setText(reata);
            BioTetronicSanny.leituras++;
            switch(BioTetronicSanny.leituras){
            case 1: 
                // The fields r1 to r3 and xc1 to xc3 receive this reading's own formatted value,
                // not the combined one, so later combining uses the individual readings.
                BioTetronicSanny.r1.setText(resistencia);
                BioTetronicSanny.xc1.setText(reatancia);
            break;
            case 2:
                BioTetronicSanny.r2.setText(resistencia);
                BioTetronicSanny.xc2.setText(reatancia);
            break;
            case 3:
                BioTetronicSanny.r3.setText(resistencia);
                BioTetronicSanny.xc3.setText(reatancia);
                // Disabling the button after the third reading also stops serialEvent from
                // decoding further lines and sendReadCommand from starting new ones.
                BioTetronicSanny.btIniciarTeste.setEnabled(false);
            break;
            }

            if(timerSound != null){
                timerSound.cancel();
                timerSound = null;
            }
            timerSound = new Timer();
            Mp3PlayerDemo mp3PlayerDemo = new Mp3PlayerDemo("final3.mp3");
            timerSound.schedule(mp3PlayerDemo, 0);
            
            }
            
            
        }
        
        // Runs whether or not the line was decoded.
        BioTetronicSanny.jpMain.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
     /**
      * Sends "snBlq#" + serial + "F" and returns what serialEvent appended to sb during the next
      * 500 ms. It returns null when lendo was already set or the write or sleep failed. lendo is
      * true only around the write and is false again during the wait.
      */
     public String bloqueiaBioPlugada(String serial){
        // se nao houver leitura em andamento, envia o comando e espera o retorno
        if(BioTetronicSanny.lendo)
        return null;
        try {
            
             BioTetronicSanny.lendo = true;
             sb.delete(0, sb.length());
             String bloquear = "snBlq#"+serial+"F";
             serialPort.writeBytes(bloquear.getBytes());
             System.out.println("Mandou Bloquear localmente");
             BioTetronicSanny.lendo = false;
             
            
            Thread.sleep(500);
            return sb.toString();
        } catch (SerialPortException | InterruptedException  e) {
            e.printStackTrace();
            BioTetronicSanny.lendo = false;
        }
        return null;
     }
     
     /**
      * Same exchange as bloqueiaBioPlugada, with the "snDes#" prefix.
      */
     public String desbloqueiaBioPlugada(String serial){
        // se nao houver leitura em andamento, envia o comando e espera o retorno
        if(BioTetronicSanny.lendo)
        return null;
        try {
            
             BioTetronicSanny.lendo = true;
             sb.delete(0, sb.length());
             String desbloquear = "snDes#"+serial+"F";
             serialPort.writeBytes(desbloquear.getBytes());
             System.out.println("Mandou DesBloquear localmente");
             BioTetronicSanny.lendo = false;
             
            
            Thread.sleep(500);
            return sb.toString();
        } catch (SerialPortException | InterruptedException  e) {
            e.printStackTrace();
            BioTetronicSanny.lendo = false;
        }
        return null;
     }
     
     /**
      * Sends "st?" and returns sb after its last '#'. With no '#', lastIndexOf gives -1, so the
      * substring starts at 0 and the whole buffer is returned; "ab#1" gives "1".
      */
     public String mandarVerStatusMaquina(){
        // se nao houver leitura em andamento, envia o comando e espera o retorno
        if(BioTetronicSanny.lendo)
        return null;
        try {
            
             BioTetronicSanny.lendo = true;
             sb.delete(0, sb.length());
             String verStatus = "st?";
             serialPort.writeBytes(verStatus.getBytes());
             System.out.println("Mandou Checar Bloqueio");
             BioTetronicSanny.lendo = false;
             
            
            Thread.sleep(500);
            
            return sb.toString().substring((sb.toString().lastIndexOf("#"))+1, sb.length());
        } catch (SerialPortException | InterruptedException  e) {
            e.printStackTrace();
            BioTetronicSanny.lendo = false;
        }
        return null;
     }
     
     public String mandarLerSerialNaMaquina(){
        // se nao houver leitura em andamento, envia o comando, espera o retorno
        // e verifica se veio o numero de serie
        if(BioTetronicSanny.lendo)
        return null;
        try {
            
             BioTetronicSanny.lendo = true;
             sb.delete(0, sb.length());
             String lerSerial = "sn?";
             serialPort.writeBytes(lerSerial.getBytes());
             System.out.println("Mandou Ler Serial");
             BioTetronicSanny.lendo = false;
             
            
            Thread.sleep(500);
            // With a '#', "ab#123" gives "123". Without one, "FirmAntigo" is returned instead of
            // the buffer, including when nothing arrived within 500 ms.
            String serial = sb.toString().substring((sb.toString().lastIndexOf("#"))+1, sb.length());
            System.out.println("serial capturado "+ serial);
            if(sb.toString().contains("#"))
            	return serial;
            else{
            	System.out.println("FirmAntigo");
            	return "FirmAntigo";
            }
            
        } catch (SerialPortException | InterruptedException  e) {
            e.printStackTrace();
            BioTetronicSanny.lendo = false;
        }
        return null;
     }
}
