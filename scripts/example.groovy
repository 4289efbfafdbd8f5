// Run it with: java -jar target/ss.jar example.groovy
setInfos(7, "Example", "Anonymous", "Shows what a script can do", "", 1, "", [])
def name = getString("What is your name?", loadString("name") ?: "")
save("name", name)
int age = getInteger("How old are you?", null)
if (getBoolean("Ready to wait three seconds?")) {
	waitWithGauge(3)
}
show(name + ", " + age + ": " + ["tea", "coffee"][getSelectedValue("Which?", ["Tea", "Coffee"])])
wait(1)
showPopup("Pressed after " + (int) showButton("Done") + " seconds.")
