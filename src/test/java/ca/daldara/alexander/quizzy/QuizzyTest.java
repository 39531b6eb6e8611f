/*
 * Drives the Quizzy plug-in through the stub Server by feeding it console lines, and checks
 * behaviour by counting exact lines printed to standard output. Each test gets a fresh temporary
 * plugins folder. config() must write config.yml before a server is built if the plug-in is to
 * read it on enable; otherwise only a reload picks it up. run() wraps creating, feeding and
 * stopping a server, and said() counts matching output lines once the server has stopped.
 */
package ca.daldara.alexander.quizzy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuizzyTest {
	static final String RULE_1 = "[%s] §eRule 1: What must you never do to other players' builds?";
	static final String PASSED = "[alice] §aWell done, alice! You passed the rules quiz.";
	static final String WRONG = "[alice] §cThat is not right, alice. Read the rules and try again.";
	static final String REMINDER = "[%1$s] §cWelcome, %1$s! Take the rules quiz with /quiz.";
	/**
	 * Collects everything printed during one test, both player messages and console output, for
	 * said() to search.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so that release() can restore the real standard output after each test.
	 */
	final PrintStream stdout = System.out;
	@TempDir
	File plugins;

	@BeforeEach
	void capture() {
		// Autoflush is on so each println reaches the buffer before said() reads it.
		System.setOut(new PrintStream(out, true, UTF_8));
	}

	@AfterEach
	void release() {
		System.setOut(stdout);
	}

	/**
	 * Stopping the server runs onDisable and waits for delayed tasks, so their output is in the
	 * buffer before the assertions run.
	 */
	void run(String... lines) throws InterruptedException {
		Server server = new Server(plugins);
		console(server, lines);
		server.stop();
	}

	void console(Server server, String... lines) {
		for(String line : lines) {
			server.console(line);
		}
	}

	//How many times the line was printed.
	long said(String line) {
		// Only whole lines count, so a player message must include its "[name] " prefix to match.
		return out.toString(UTF_8).lines().filter(line::equals).count();
	}

	//Writes the default config.yml with the given settings in place of its own.
	Path config(String... settings) throws IOException {
		String text = new String(Quizzy.class.getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
		for(String setting : settings) {
			// The key is the text before the first colon, and (?m) lets ^ match at every line
			// start, so the whole matching line is replaced. For example, "numQuestions: 9"
			// replaces the line that starts with "numQuestions:".
			text = text.replaceAll("(?m)^" + setting.split(":")[0] + ":.*", setting);
		}
		// This is the plugins/<name>/config.yml that JavaPlugin reads for a plug-in named Quizzy,
		// and saveDefaultConfig leaves an existing file in place.
		Path file = plugins.toPath().resolve("Quizzy/config.yml");
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	@Test
	void enableKeepsTheConfigLogsTooManyQuestionsAndSetsUpPlayersOnline() throws Exception {
		Path file = config("numQuestions: 9");
		List<String> log = new ArrayList<>();
		Logger logger = Logger.getLogger("Quizzy");
		//The filter keeps what is logged, and lets nothing through.
		logger.setFilter(record -> !log.add(record.getMessage()));
		// The reload re-enables the plug-in while alice and bob are already online, yet each must
		// still receive the first question exactly once.
		run("join alice", "join bob", "reload", "alice: /quiz", "alice: /answer no griefing", "bob: /quiz");
		// The Quizzy logger is shared across the JVM, so its filter is removed before the
		// assertions to keep it from affecting later tests.
		logger.setFilter(null);
		assertTrue(Files.readString(file).contains("numQuestions: 9"));
		assertTrue(log.get(0).contains("You cannot ask more questions than there are rules."));
		assertEquals(1, said(RULE_1.formatted("alice")));
		assertEquals(1, said(RULE_1.formatted("bob")));
	}

	@Test
	void loginThenAQuizInOrderTakesRightAnswersAndPasses() throws Exception {
		// Of alice's five answers, the counts require "yes" to be the one wrong answer and the
		// misspelt, capitalised and comma-ended ones to be accepted.
		run("join alice", "join bob", "bob: /quiz", "bob: /answer no griefing", "alice: /quiz", "alice: /answer yes", "alice: /answer no greifing",
				"alice: /answer ENGLISH", "alice: /answer No,", "alice: /quiz", "alice: /answer no griefing", "bob: /answer english");
		assertEquals(1, said(WRONG));
		assertEquals(4, said("[alice] Correct!"));
		assertEquals(1, said(PASSED));
		assertEquals(1, said("[bob] [Server] §6alice has passed the rules quiz!"));
		// The stub server does not know the promote command that passing sends, so it prints this
		// line, which proves the command was dispatched once.
		assertEquals(1, said("Unknown command: /promote alice"));
		//alice starts again, and bob goes on with his own quiz.
		assertEquals(2, said(RULE_1.formatted("alice")));
		assertEquals(1, said(RULE_1.formatted("bob")));
		assertEquals(2, said("[bob] Correct!"));
	}

	@Test
	void aRandomQuizPassesAfterNumQuestions() throws Exception {
		config("randomQuestions: true", "numQuestions: 2", "answers: [x, x, x]");
		// Builds 20 rounds of /quiz followed by two answers; split drops the trailing empty
		// string, so no blank console line is sent.
		run(("join alice," + "alice: /quiz,alice: /answer x,alice: /answer x,".repeat(20)).split(","));
		assertEquals(20, said(PASSED));
		assertEquals(40, said("[alice] Correct!"));
		assertTrue(said("[alice] §eRule 3: May you ask staff for free items?") > 0);
	}

	@Test
	void quizReloadReadsTheEditedConfig() throws Exception {
		// The server is built before config() runs, so the default settings apply until the
		// console's quizReload.
		Server server = new Server(plugins);
		//The later questions key counts.
		config("wrongMessage: Wrong!", "answers: [x, x, x, x]\nquestions: [a, b, c, d]");
		console(server, "join alice", "alice: /quiz", "alice: /answer yes", "alice: /quizReload now", "alice: /answer yes", "quizReload",
				"alice: /answer yes");
		// Answers all four questions of the edited config, so the last question, d, is shown once.
		console(server, "alice: /answer x,".repeat(4).split(","));
		server.stop();
		assertEquals(1, said("[alice] d"));
		assertEquals(1, said("[alice] §4Error, improper usage. Try again without any arguments."));
		assertEquals(2, said(WRONG));
		assertEquals(1, said("Quizzy reload successful."));
		assertEquals(1, said("[alice] Wrong!"));
	}

	@Test
	void remindersOnJoinChatAndRespawnSkipOperatorsWithOpDenyMessage() throws Exception {
		run("join alice", "alice: hi", "respawn alice", "op bob", "join bob", "bob: hi", "respawn bob");
		// Written between the two runs, so only the second server reads these settings.
		config("messageOnJoin: false", "messageOnChat: false", "opDenyMessage: false");
		run("op carol", "join carol", "carol: hi", "respawn carol");
		// alice gets a reminder on join, chat and respawn; bob, an operator, gets none; carol
		// still gets one with join, chat and the operator denial turned off.
		assertEquals(3, said(REMINDER.formatted("alice")));
		assertEquals(0, said(REMINDER.formatted("bob")));
		assertEquals(1, said(REMINDER.formatted("carol")));
	}

	@Test
	void mistakesAreAnswered() throws Exception {
		run("join alice", "alice: /answer yes", "alice: /quiz now", "alice: /quiz", "alice: /quiz", "alice: /answer", "quiz", "answer");
		assertEquals(1, said("[alice] You must be in a quiz to perform this command"));
		assertEquals(1, said("[alice] This command requires no arguments!"));
		assertEquals(1, said("[alice] You're already in a quiz!"));
		// Usage text goes only to the console here, as the unprefixed lines checked next; alice's
		// mistakes get their own messages.
		assertEquals(0, said("[alice] /quiz"));
		assertEquals(1, said("[alice] You must provide an answer of some sort."));
		assertEquals(1, said("/quiz"));
		assertEquals(1, said("/answer <answer>"));
	}
}
