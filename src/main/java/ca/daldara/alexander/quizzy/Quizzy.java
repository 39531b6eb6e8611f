package ca.daldara.alexander.quizzy;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class Quizzy extends JavaPlugin implements Listener{
	@Override
	public void onEnable() {
		saveDefaultConfig();
		getServer().getPluginManager().registerEvents(this, this);
		
		List<?> ruleLst = getConfig().getList("answers");
		boolean[] ruleAsked = new boolean[ruleLst.size()];
		for(int i = 0; i < ruleLst.size(); i++) {
			ruleAsked[i] = false;
		}
		
		// Players already online when the plugin enables never fire a login event, so their quiz
		// state is set up here.
		for(Player player : Bukkit.getServer().getOnlinePlayers()) {
			setMetadata(player, "inQuiz", false, this);
			setMetadata(player, "questAnsw", 0, this);
			setMetadata(player, "ruleAsked", ruleAsked.clone(), this);
			setMetadata(player, "curRule", 0, this);
		}
		
		int numQuestions = getConfig().getInt("numQuestions");
		int numRules = ruleLst.size();
		
		// This is only logged; enabling continues either way.
		if(numRules < numQuestions) {
			getLogger().info("~~~~~You cannot ask more questions than there are rules. Please read the config file carefully.~~~~~");
		}
	}
	
	@Override
	public void onDisable() {

	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		//Reload config command.
		if(cmd.getName().equalsIgnoreCase("quizReload")) {
			if(args.length > 0) {
				sender.sendMessage(formatString("&4Error, improper usage. Try again without any arguments."));
				return true;
			} else {
				reloadConfig();
				sender.sendMessage("Quizzy reload successful.");
				return true;
			}
		}
		
		//Check if the command sender is a player.
		if(sender instanceof Player){
			//Enter into the quiz.
			if(cmd.getName().equalsIgnoreCase("quiz")){
				if(args.length > 0){
					sender.sendMessage("This command requires no arguments!");
					return true;
				} else {
				
					if(!getMetadataBool((Player) sender, "inQuiz", this)) {

						setMetadata((Player) sender, "inQuiz", true, this);
						askQuestion(sender);
						
						return true;
					} else {
						sender.sendMessage("You're already in a quiz!");
						return true;
					}
				}
			}
			//Answer the question.
			if(cmd.getName().equalsIgnoreCase("answer")){
				//Checking to see if the command sender is in a quiz.
				if(!(getMetadataBool((Player) sender, "inQuiz", this))){
					sender.sendMessage("You must be in a quiz to perform this command");
					return true;
				} 
				//Checks that there was at least one word in the answer.
				else if(args.length == 0) {
					sender.sendMessage("You must provide an answer of some sort.");
					return true;
				}
				//Checks to make sure they are in a quiz, then gets all of the correct variables for verification.
				if(getMetadataBool((Player) sender, "inQuiz", this)) {
					boolean[] ruleAsked = (boolean[]) getMetadata((Player) sender, "ruleAsked", this);
					int questAnsw = (int) getMetadata((Player) sender, "questAnsw", this);
					List<String> answLst = (List<String>) getConfig().getList("answers");
	
					//The arguments are joined with spaces, and the string is uppercased.
					String enteredVal = args[0];
					// Multi-word answers arrive as separate arguments and are rejoined with single
					// spaces.
					for(int i = 1; i < args.length; i++) {
						enteredVal = enteredVal + " " + args[i];
					}
					enteredVal = enteredVal.toUpperCase();
					//The expected answer for the current rule, uppercased.
					int answNum = (int) getMetadata((Player) sender, "curRule", this);
					String answer = answLst.get(answNum);
					answer = answer.toUpperCase();
					
					//Check to see if the punctuation should be ignored.
					if(getConfig().getBoolean("ignorePunct")) {
						// Only periods and commas are stripped, on both sides, so "No griefing."
						// matches "no griefing".
						enteredVal = enteredVal.replaceAll("\\.", "");
						enteredVal = enteredVal.replaceAll("\\,", "");
						answer = answer.replaceAll("\\.", "");
						answer = answer.replaceAll("\\,", "");
					}
					
					//Checking to see if any of the words should just be replaced because of misspellings.
					if(getConfig().getBoolean("misspellCheck")) {
						List<String> words = (List<String>) getConfig().getList("misspellWords");
						for(int i = 0; i < words.size(); i++) {
							// Each key word in misspellWords has its variants listed under
							// misspells.<word>. Both strings are uppercased before this point, so
							// variants only match uppercase text.
							List<String> corrects = (List<String>) getConfig().getList("misspells." + words.get(i));
							for(int n = 0; n < corrects.size(); n++) {
								// replaceAll treats each variant as a regular expression, and it
								// is applied to both the typed text and the expected answer.
								enteredVal = enteredVal.replaceAll(corrects.get(n), words.get(i));
								answer = answer.replaceAll(corrects.get(n), words.get(i));
							}
						}
					}
					//Testing to see if the answer is correct.
					if(answer.equals(enteredVal)) {
						sender.sendMessage("Correct!");
						questAnsw++;
						setMetadata((Player) sender, "questAnsw", questAnsw, this);
						// Marks the rule just answered so askQuestion will not pick it again.
						ruleAsked[(int) getMetadata((Player) sender, "curRule", this)] = true;
						setMetadata((Player) sender, "ruleAsked", ruleAsked, this);
						
						//Testing to see if this is the last question.
						if((getConfig().getInt("numQuestions") <= questAnsw && getConfig().getBoolean("randomQuestions")) || answLst.size() == questAnsw) {
							
							//Sending the promotion.
							sender.sendMessage(formatString(getConfig().getString("promoMessage"), (Player) sender));
							
							//Sending congratulations if we're required to.
							if(getConfig().getBoolean("displayMessage")) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), formatString("say " + getConfig().getString("congratMessage"), (Player) sender));
							}
							
							//Executing final commands.
							List<String> cmds = (List<String>) getConfig().getList("finCommands");
							for(String s : cmds) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), formatString(s, (Player) sender));
							}
							
							//Resetting the variables.
							boolean[] falseArray = new boolean[answLst.size()];
							for(int i = 0; i < answLst.size(); i++) {
								falseArray[i] = false;
							}

							//Setting the passing player's variables.
							setMetadata((Player) sender, "inQuiz", false, this);
							setMetadata((Player) sender, "questAnsw", 0, this);
							setMetadata((Player) sender, "ruleAsked", falseArray, this);
							setMetadata((Player) sender, "curRule", 0, this);
							return true;
						}
						
						askQuestion(sender);
					} else {
						sender.sendMessage(formatString(getConfig().getString("wrongMessage"), (Player) sender));			
					}
					return true;
				}
			}
		}
		// Returning false makes Bukkit show the command's usage text.
		return false;
	}
	
	@EventHandler (priority=EventPriority.HIGHEST)
	public void onJoin(PlayerJoinEvent event) {
		
		//Sending the reminder to the joining player after a short delay.
		final Player curPlayer = event.getPlayer();
		
		if(getConfig().getBoolean("messageOnJoin")) {
			//Building the reminder message.
			final String joinMsg = formatString(getConfig().getString("reminderMessage"), curPlayer);
			
			// Operators are skipped when opDenyMessage is set; the chat and respawn handlers
			// follow the same rule.
			if(curPlayer.hasPermission("NewPlayerTest.quiz")) {
				if(!(curPlayer.isOp() && getConfig().getBoolean("opDenyMessage"))) {
					// Delays the reminder by 30 ticks, about 1.5 seconds at the standard 20 ticks
					// per second, so it shows after the join messages.
					getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
						public void run() {
							curPlayer.sendMessage(joinMsg);
						}
					}, 30L);
				}
			}
		}
	}
	
	@EventHandler
	public void onChat(AsyncPlayerChatEvent event) {
		
		if(getConfig().getBoolean("messageOnChat")) {
			Player curPlayer = event.getPlayer();
			if(curPlayer.hasPermission("NewPlayerTest.quiz")) {
				if(!(curPlayer.isOp() && getConfig().getBoolean("opDenyMessage"))) {
					curPlayer.sendMessage(formatString(getConfig().getString("reminderMessage"), curPlayer));
				}
			}
		}
	}
	
	@EventHandler
	public void onRespawn(PlayerRespawnEvent event) {
		
		if(getConfig().getBoolean("messageOnRespawn")) {
			Player curPlayer = event.getPlayer();
			if(curPlayer.hasPermission("NewPlayerTest.quiz")) {
				if(!(curPlayer.isOp() && getConfig().getBoolean("opDenyMessage"))) {
					curPlayer.sendMessage(formatString(getConfig().getString("reminderMessage"), curPlayer));
				}
			}
		}
	}
	
	@EventHandler
	public void onLogin(PlayerLoginEvent event) {
		// Every login starts with a fresh state, and its ruleAsked length matches the answer count
		// at that moment.
		Player curPlayer = event.getPlayer();
		List<?> answLst = getConfig().getList("answers");
		boolean[] ruleAsked = new boolean[answLst.size()];
		for(int i = 0; i < answLst.size(); i++) {
			ruleAsked[i] = false;
		}
		
		setMetadata(curPlayer, "ruleAsked", ruleAsked, this);
		setMetadata(curPlayer, "inQuiz", false, this);
		setMetadata(curPlayer, "questAnsw", 0, this);
		setMetadata(curPlayer, "curRule", 0, this);
	}
	
	//Metadata functions for easy accessiblity.
	public void setMetadata(Metadatable object, String key, Object value, Plugin plugin){
		object.setMetadata(key, new FixedMetadataValue(plugin, value));
	}
	
	/**
	 * Only a value owned by the given plugin counts; if there is none, the result is false.
	 */
	public boolean getMetadataBool(Metadatable object, String key, Plugin plugin){
		List<MetadataValue> values = object.getMetadata(key);
		for(MetadataValue value : values){
			if(value.getOwningPlugin() == plugin)
				return value.asBoolean();
		}
		
		return false;
	}
	
	/**
	 * Returns an empty string when the given plugin has no value under the key.
	 */
	public String getMetadataStr(Metadatable object, String key, Plugin plugin){
		List<MetadataValue> values = object.getMetadata(key);
		for(MetadataValue value : values){
			if(value.getOwningPlugin() == plugin)
				return value.asString();
		}
		
		return "";
	}
	
	/**
	 * Returns null when the given plugin has no value under the key.
	 */
	public Object getMetadata(Metadatable object, String key, Plugin plugin){
		List<MetadataValue> values = object.getMetadata(key);
		for(MetadataValue value : values){
			if(value.getOwningPlugin() == plugin)
				return value.value();
		}
		return null;
	}
	
	/**
	 * Questions and answers share an index, so both config lists must be in the same order.
	 */
	public void askQuestion(CommandSender sender) {
		
		//Initializing the needed variables.
		boolean[] ruleAsked = (boolean[]) getMetadata((Player) sender, "ruleAsked", this);
		List<?> answLst = getConfig().getList("answers");
		// /quizReload may have changed the answers.
		ruleAsked = Arrays.copyOf(ruleAsked, answLst.size());
		setMetadata((Player) sender, "ruleAsked", ruleAsked, this);
		List<?> questLst = getConfig().getList("questions");
		int ruleToAsk = 0;
		Random rng = new Random();
		
		//Picking the question to be asked, ensuring it hasn't been already.
		while(true) {
			//If the questions are supposed to be random, based on the config file settings.
			if(getConfig().getBoolean("randomQuestions")) {
				ruleToAsk = rng.nextInt(answLst.size());
			} 

			if(!ruleAsked[ruleToAsk]) {
				sender.sendMessage(formatString((String) questLst.get(ruleToAsk), (Player) sender));
				// Stored so /answer knows which entry of the answers list to compare against.
				setMetadata((Player) sender, "curRule", ruleToAsk, this);
				return;
			} 
			ruleToAsk++;
		}
	}
	
	//Translates '&' colour codes, optionally replacing <player> with the player's name.
	public String formatString(String orig) {
		return ChatColor.translateAlternateColorCodes('&', orig);
	}
	
	public String formatString(String orig, Player p) {
		// The player's name fills every <player> placeholder before colour codes are translated.
		return ChatColor.translateAlternateColorCodes('&', orig.replaceAll("<player>", p.getName()));
	}
}
