console.log("bundled game file");
