/*
 * Drives the real window as main opens it, with the detector it schedules, against a Python stub
 * of the device that is started per test. The stub's output is appended to target/bio_device.log.
 * Each test stores or clears the serial and starts the stub with options, then polls widgets and
 * static fields until a condition holds or a deadline fails. After each test the stub is killed
 * and the status must return to disconnected, so every test starts disconnected.
 */
package br.com.dm.bio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A janela como o main a abre, com o DetectBio que ela inicia e o substituto do Bio
 * (stubs/bio_device.py) numa porta serial.
 */
public class BioTetronicSannyTest {

    /**
     * Appended to and never truncated, so inicioDoLog marks where the current stub's output
     * begins.
     */
    private static final File LOG = new File("target/bio_device.log");

    private Process bio;
    private int inicioDoLog;

    @BeforeClass
    public static void abreJanela() throws Exception {
        BioTetronicSanny.main(new String[0]);
        // Events run in FIFO order, so when this runs the constructor queued by main has finished;
        // index 3 is the fourth tab added, Bioimpedância.
        SwingUtilities.invokeAndWait(() -> BioTetronicSanny.jTabbedPane1.setSelectedIndex(3));
    }

    @After
    public void desligaBio() throws Exception {
        if (bio != null) {
            bio.destroy();
            // Waiting for exit means the stub is gone before the status check and before the next
            // test starts another one.
            bio.waitFor();
        }
        esperaStatus(BioTetronicSanny.STATUS_DEVICE_OFF);
    }

    @Test
    public void decodificaTresLeiturasComMediaEMediana() throws Exception {
        BioTetronicSanny.leituras = 0;
        BioTetronicSanny.r1.setText("");
        // Four-digit fields do not match the six-digit frames below, and the test expects the
        // frame to be ignored.
        BioTetronicSanny.detectBio.decodeDados("R=1234XC=5678$");
        assertEquals(0, BioTetronicSanny.leituras);
        assertEquals("", BioTetronicSanny.r1.getText());

        // Six digits in tenths with a comma decimal: 005234 gives 523,4 and 000612 gives 61,2.
        BioTetronicSanny.detectBio.decodeDados("R=005234XC=000612$");
        assertLeitura("523,4", "61,2", BioTetronicSanny.r1.getText(), BioTetronicSanny.xc1.getText());
        assertLeitura("523,4", "61,2", BioTetronicSanny.tfResistencia.getText(), BioTetronicSanny.tfReactancia.getText());

        BioTetronicSanny.detectBio.decodeDados("R=005200XC=000600$");
        assertLeitura("520,0", "60,0", BioTetronicSanny.r2.getText(), BioTetronicSanny.xc2.getText());
        // After two readings the result is their mean: (523.4 + 520.0) / 2 = 521.7 and (61.2 +
        // 60.0) / 2 = 60.6.
        assertLeitura("521,7", "60,6", BioTetronicSanny.tfResistencia.getText(), BioTetronicSanny.tfReactancia.getText());

        BioTetronicSanny.detectBio.decodeDados("R=005250XC=000620$");
        assertLeitura("525,0", "62,0", BioTetronicSanny.r3.getText(), BioTetronicSanny.xc3.getText());
        // After three readings the result is the median: 523.4 lies between 520.0 and 525.0, and
        // 61.2 lies between 60.0 and 62.0. The mean of the reactances, 61.07, would show 61,1.
        assertLeitura("523,4", "61,2", BioTetronicSanny.tfResistencia.getText(), BioTetronicSanny.tfReactancia.getText());
        // The button must be disabled once all three rows are filled.
        assertFalse(BioTetronicSanny.btIniciarTeste.isEnabled());
    }

    @Test
    public void detectaOBioLigadoEDesligado() throws Exception {
        // A stored serial skips the first-connection flow.
        serialGravado("2.0.4");
        ligaBio();
        esperaStatus(BioTetronicSanny.STATUS_DEVICE_ON);
        bio.destroy();
        esperaStatus(BioTetronicSanny.STATUS_DEVICE_OFF);
    }

    @Test
    public void primeiraConexaoGravaOSerialEDesligaOBio() throws Exception {
        // Each case holds the serial the test expects to be stored, followed by stub options;
        // copyOfRange from 1 yields no options for the first case.
        for (String[] caso : new String[][] {{"BT0001"}, {"2.0.4", "--firmware-antigo"}}) {
            serialGravado(null);
            ligaBio(Arrays.copyOfRange(caso, 1, caso.length));
            assertTrue(fechaMensagem().contains("deve ser desligada"));
            assertEquals(caso[0], BioTetronicSanny.numeroDeSerialMaquina);
            // The stub exits when it receives 'D'; waitFor returns true only if it exited within 5
            // s.
            assertTrue("o Bio nao recebeu 'D'", bio.waitFor(5, TimeUnit.SECONDS));
            esperaStatus(BioTetronicSanny.STATUS_DEVICE_OFF);
        }
    }

    @Test
    public void bioBloqueadoRecebeOBloqueioEOUsuarioEAvisado() throws Exception {
        serialGravado("BT0001");
        ligaBio("--bloqueado");
        assertTrue(fechaMensagem().contains("bloqueado"));
    }

    @Test
    public void bioDesligadoDuranteAConexaoNaoParaADeteccao() throws Exception {
        // Each case holds a stored serial or null, the text to wait for in the stub log, and stub
        // options.
        for (String[] caso : new String[][] {{null, "-> 'O'"}, {"BT0001", "-> 'st#1'", "--bloqueado"}}) {
            serialGravado(caso[0]);
            ligaBio(Arrays.copyOfRange(caso, 2, caso.length));
            // The search starts at inicioDoLog so that lines from earlier stub runs cannot satisfy
            // it.
            espera(caso[1], () -> new String(Files.readAllBytes(LOG.toPath()), "UTF-8").indexOf(caso[1], inicioDoLog) >= 0, 10);
            bio.destroy();
            // The stub is killed mid-exchange; the status must still reach connected and then
            // disconnected, which shows the periodic detection kept running.
            esperaStatus(BioTetronicSanny.STATUS_DEVICE_ON);
            esperaStatus(BioTetronicSanny.STATUS_DEVICE_OFF);
        }
    }

    @Test
    public void iniciarTesteComOBioDesligadoNaoParaADeteccao() throws Exception {
        serialGravado("2.0.4");
        ligaBio();
        esperaBioOcioso();
        bio.destroy();
        esperaStatus(BioTetronicSanny.STATUS_DEVICE_OFF);
        // The click happens with no device attached; the test then requires that a newly started
        // stub is still detected.
        SwingUtilities.invokeAndWait(() -> BioTetronicSanny.btIniciarTeste.doClick());
        ligaBio();
        esperaStatus(BioTetronicSanny.STATUS_DEVICE_ON);
    }

    @Test
    public void iniciarTesteTrazALeituraDoBio() throws Exception {
        serialGravado("2.0.4");
        BioTetronicSanny.leituras = 0;
        // 4321 and 555 are tenths, so the test expects 432,1 and 55,5 in the first row.
        ligaBio("--readings", "4321:555");
        clicaIniciarTeste();
        espera("a leitura", () -> "432,1".equals(BioTetronicSanny.r1.getText()), 10);
        assertLeitura("432,1", "55,5", BioTetronicSanny.r1.getText(), BioTetronicSanny.xc1.getText());
        assertLeitura("432,1", "55,5", BioTetronicSanny.tfResistencia.getText(), BioTetronicSanny.tfReactancia.getText());
    }

    @Test
    public void semEletrodosMostraOErroDepoisDoTempoLimite() throws Exception {
        // The expected error text comes from the Bio bundle, not from a hard-coded string.
        String erro = ResourceBundle.getBundle("br/com/dm/bio/resources/Bio").getString("bio.status.panel.eletrodo.erro");
        serialGravado("2.0.4");
        ligaBio("--sem-eletrodos");
        clicaIniciarTeste();
        espera("o erro dos eletrodos", () -> erro.equals(BioTetronicSanny.lbStatusMSG.getText()), 15);
        // The pending-reading flag must be cleared once the error is shown.
        assertFalse(BioTetronicSanny.lendo);
    }

    private void ligaBio(String... opcoes) throws Exception {
        List<String> comando = new ArrayList<String>(Arrays.asList("python3", "stubs/bio_device.py"));
        comando.addAll(Arrays.asList(opcoes));
        // The current log length becomes the offset where this stub's output starts.
        inicioDoLog = (int) LOG.length();
        // Stderr is merged into stdout, and both are appended to the shared log.
        bio = new ProcessBuilder(comando).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
    }

    /** Com o Bio conectado, o usuario clica em Iniciar Teste. */
    private void clicaIniciarTeste() throws Exception {
        esperaBioOcioso();
        SwingUtilities.invokeAndWait(() -> BioTetronicSanny.btIniciarTeste.doClick());
        assertTrue("a leitura nao foi pedida", BioTetronicSanny.lendo);
    }

    /** O Bio conectado avisa que esta ocioso ('O'), o que habilita Iniciar Teste. */
    private void esperaBioOcioso() throws Exception {
        esperaStatus(BioTetronicSanny.STATUS_DEVICE_ON);
        OutputStream teclado = bio.getOutputStream();
        // Sent to the stub's standard input; flush pushes the line out at once instead of leaving
        // it buffered.
        teclado.write("O\n".getBytes());
        teclado.flush();
        espera("Iniciar Teste habilitado", () -> BioTetronicSanny.btIniciarTeste.isEnabled(), 5);
    }

    private static void serialGravado(String serial) throws Exception {
        // Clearing the node removes the previous test's serial; a null argument leaves no serial,
        // which selects the first-connection flow.
        Preferences.userNodeForPackage(BioTetronicSanny.class).clear();
        if (serial != null) {
            BioTetronicSanny.salvaSerial(serial);
        }
        // The constructor read the serial only once at startup, so the static fields are reloaded
        // here.
        BioTetronicSanny.verificaNumeroSerial();
    }

    /** Espera a mensagem que o DetectBio abre, fecha com OK e devolve o texto dela. */
    private static String fechaMensagem() throws Exception {
        // A one-element array lets the lambda store the dialog it found, because captured locals
        // must be effectively final.
        final JOptionPane[] mensagem = new JOptionPane[1];
        espera("a mensagem", () -> (mensagem[0] = mensagemAberta()) != null, 10);
        // Setting the value on the event dispatch thread closes the dialog as if OK were pressed.
        SwingUtilities.invokeAndWait(() -> mensagem[0].setValue(JOptionPane.OK_OPTION));
        return String.valueOf(mensagem[0].getMessage());
    }

    private static JOptionPane mensagemAberta() {
        for (Window janela : Window.getWindows()) {
            if (janela instanceof JDialog && janela.isShowing()) {
                // Takes the first showing dialog and treats the first child of its content pane as
                // the option pane.
                return (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    private static void esperaStatus(String status) throws Exception {
        espera(status, () -> status.equals(BioTetronicSanny.lbStatusBio.getText()), 10);
    }

    private static void espera(String oQue, Callable<Boolean> condicao, int segundos) throws Exception {
        // For 10 seconds the deadline is now + 10000 ms; the long literal keeps the multiplication
        // in long.
        long fim = System.currentTimeMillis() + segundos * 1000L;
        while (!condicao.call()) {
            // The condition is checked first, so one that is already true returns at once;
            // otherwise polling continues every 100 ms until the deadline.
            assertTrue("esperando " + oQue, System.currentTimeMillis() < fim);
            Thread.sleep(100);
        }
    }

    /**
     * Expected values come first, then the field texts, in the order JUnit expects.
     */
    private static void assertLeitura(String resistencia, String reactancia, String r, String xc) {
        assertEquals(resistencia, r);
        assertEquals(reactancia, xc);
    }
}
